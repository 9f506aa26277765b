/*
 * Reads a notification from a parsed JSON object and returns null when a required key is missing.
 */
package com.renravo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
    public long uniqueId;
    public String type;
    public String message;

    public static Notification fromJson(JSONObject jsonObj)
    {
        Notification notification = null;

        try
        {
            notification = new Notification();
            // UniqueId is optional, and uniqueId stays 0 when it is absent.
            if (jsonObj.has("UniqueId"))
                notification.uniqueId = jsonObj.getLong("UniqueId");
            // Type and Message are required, and a missing one makes the whole result null.
            notification.type = jsonObj.getString("Type");
            notification.message = jsonObj.getString("Message");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            notification = null;
        }

        return notification;
    }
}
