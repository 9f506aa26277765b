/*
 * Holds a vehicle's type, model, color and plate-style number and converts it to and from JSON
 * text. toJson builds an object keyed by the field names. fromJson expects URL-encoded JSON and
 * gives back a new instance, or null when decoding or any key lookup fails.
 */
package com.renravo.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo
{
    public String carType;
    public String carModel;
    /**
     * Color and number start as empty strings, while type and model start as null, so a no-arg
     * instance serializes only these two keys.
     */
    public String carColor = "";
    public String carNo = "";

    public CarInfo()
    {
    }

    public CarInfo(String carType, String carModel, String carColor, String carNo)
    {

        this.carType = carType;
        this.carModel = carModel;
        this.carColor = carColor;
        this.carNo = carNo;
    }

    /**
     * Serializes the four fields under the same keys fromJson reads. org.json drops a key whose
     * value is null, so a null carType or carModel is omitted rather than written as null.
     */
    public String toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("carType", this.carType);
            json.put("carModel", this.carModel);

            json.put("carColor", this.carColor);

            json.put("carNo", this.carNo);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }

    public static CarInfo fromJson(String urlEncodedJsonString)
    {
        try
        {
            // Turns URL escapes back into characters and '+' into a space, so "%7B" becomes "{"
            // before parsing.
            String jsonString = java.net.URLDecoder.decode(urlEncodedJsonString, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonString);
            CarInfo carInfo = new CarInfo();
            // All four keys are required: a missing one throws JSONException, and the method
            // returns null instead of a half-filled object.
            carInfo.carType = jsonObj.getString("carType");
            carInfo.carModel = jsonObj.getString("carModel");
            carInfo.carColor = jsonObj.getString("carColor");
            carInfo.carNo = jsonObj.getString("carNo");
            return carInfo;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
