/*
 * Parses a link entry from JSON, either from URL-encoded text or from an already parsed object.
 * The text path only decodes and delegates to fromJson, so both paths share the same key rules and
 * give null on any failure.
 */
package com.renravo.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoLink
{
    public String id;
    public String detail;
    public String subType;
    public long refId;
    /**
     * Defaults to true when the JSON has no ShowInLoggedIn key.
     */
    public boolean showInLoggedIn = true;
    public String link;

    public static InfoLink fromUrlEncodedJson (String urlEncodedJsonString)
    {
        try
        {
            String jsonString = java.net.URLDecoder.decode(urlEncodedJsonString, "UTF-8");
            return fromJson(new JSONObject(jsonString));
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

    /**
     * Id, Detail, subType and refId are required, and their keys are case-sensitive as written.
     * ShowInLoggedIn and Link are read only if present, so an absent Link leaves link null.
     */
    public static InfoLink fromJson (JSONObject jsonObj)
    {
        InfoLink infoLink = null;
        try
        {
            infoLink = new InfoLink();
            infoLink.id = jsonObj.getString("Id");
            infoLink.detail = jsonObj.getString("Detail");
            infoLink.subType = jsonObj.getString("subType");
            infoLink.refId = jsonObj.getLong("refId");

            if (jsonObj.has("ShowInLoggedIn"))
                infoLink.showInLoggedIn = jsonObj.getBoolean("ShowInLoggedIn");

            if (jsonObj.has("Link"))
                infoLink.link = jsonObj.getString("Link");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Reset so the caller never receives an object with only some required fields filled.
            infoLink = null;
        }
        return infoLink;
    }
}
