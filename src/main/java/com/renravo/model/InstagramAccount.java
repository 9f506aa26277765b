/*
 * Pairs an account username with a display name and writes both as a JSON string for sending.
 */
package com.renravo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramAccount
{
    public InstagramAccount(String username, String name)
    {
        this.username = username;
        this.name = name;
    }

    public String username;
    public String name;

    /**
     * Writes the InstagramUsername and InstagramName keys. A null field is left out, because
     * org.json removes keys put with null.
     */
    public String toJson(){
        JSONObject json = new JSONObject();
        try
        {
            json.put("InstagramUsername", this.username);
            json.put("InstagramName", this.name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }
}
