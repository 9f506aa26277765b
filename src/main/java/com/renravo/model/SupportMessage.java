/*
 * Carries a support request from the app, including contact details and device information, and
 * serializes it to JSON.
 */
package com.renravo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportMessage
{
    /**
     * The fields have package access and are set only through the constructor.
     */
    String sender;
    String phoneNo;
    String email;
    String title;
    String messageText;
    String deviceVersionInfo;

    public SupportMessage(String sender, String phoneNo, String email, String title, String messageText, String deviceVersionInfo)
    {

        this.sender = sender;
        this.phoneNo = phoneNo;
        this.email = email;
        this.title = title;
        this.messageText = messageText;
        this.deviceVersionInfo = deviceVersionInfo;
    }

    /**
     * Uses the field names as lowercase JSON keys. A null field, such as a missing email, leaves
     * its key out entirely, because org.json removes keys put with null. A failure is only
     * printed, and the text built so far is returned.
     */
    public String toJson(){
        JSONObject json = new JSONObject();
        try
        {
            json.put("sender", this.sender);
            json.put("phoneNo", this.phoneNo);
            json.put("email", this.email);

            json.put("title", this.title);
            json.put("messageText", this.messageText);
            json.put("deviceVersionInfo", this.deviceVersionInfo);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }
}
