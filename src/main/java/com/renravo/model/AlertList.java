/*
 * Turns a URL-encoded JSON response into an AlertList. parseAlerts decodes the text as UTF-8,
 * reads the server-reported total, and builds one Alert per element of the Alerts array. Parse
 * errors are printed and swallowed, so callers always get a list back, even if it is empty or
 * partial.
 */
package com.renravo.model;

import com.renravo.Tools.DateUtils.DateConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList
{
    /**
     * Taken from the payload's Count key, not from alerts.size(), so the two can differ.
     */
    public int count;
    public List<Alert> alerts;

    public AlertList(int count)
    {
        this.count = count;
        alerts = new ArrayList<>();
    }

    public static AlertList parseAlerts(String response)
    {
        AlertList allAlerts = new AlertList(0);

        try
        {
            // URLDecoder also turns '+' into a space, so a literal plus sign inside the JSON must
            // arrive encoded as %2B.
            response = URLDecoder.decode(response, "UTF-8");
            JSONObject jObject = new JSONObject(response);
            allAlerts.count = jObject.getInt("Count");
            JSONArray alertsArray = jObject.getJSONArray("Alerts");
            for (int i = 0; i < alertsArray.length(); i++)
            {
                JSONObject alertObj = alertsArray.getJSONObject(i);
                Alert alert = new Alert();
                alert.alertId = alertObj.getLong("ID");
                alert.userId = alertObj.getLong("UserId");
                alert.description = alertObj.getString("AlertDesc");
                // A narrowing cast keeps only the low eight bits, so an AlertType of 200 becomes
                // -56.
                alert.type = (byte) alertObj.getInt("AlertType");
                alert.parameter = alertObj.getLong("Parameter");
                alert.dateTime = DateConverter.toCalendar(alertObj.getString("DateTimeStr"));
                alert.visited = alertObj.getBoolean("visited");
                allAlerts.alerts.add(alert);
            }
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        // If one element fails, the alerts parsed before it stay in the list and the rest are
        // dropped. If the failure comes before Count is read, count stays 0.
        return allAlerts;
    }
}
