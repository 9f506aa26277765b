/*
 * Holds a device's identity and login details and turns them into a JSON string. Fields are public
 * and are set either directly or through the constructor that takes all of them.
 */
package com.renravo.account;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public String uniqueId;
    public String deviceType;
    public String email;
    public String cellPhone;
    public String password;
    public String deviceId;
    public String version;

    public DeviceInfo() {

    }

    public DeviceInfo(String uniqueId, String deviceType, String email, String cellPhone, String password, String deviceId, String version) {
        this.uniqueId = uniqueId;
        this.deviceType = deviceType;
        this.email = email;
        this.cellPhone = cellPhone;
        this.password = password;
        this.deviceId = deviceId;
        this.version = version;
    }

    /**
     * A null field is left out, because JSONObject.put with a null value removes the key. The
     * version key is lower-case, unlike the other keys, so the receiving side must match that
     * exact spelling.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("UniqueID", uniqueId);
            json.put("DeviceType", deviceType);
            json.put("Email", email);
            json.put("CellPhone", cellPhone);
            json.put("Password", password);
            json.put("DeviceId", deviceId);
            json.put("version", version);
        } catch (JSONException e) {
            // The exception is only printed; the returned string holds whatever keys were put
            // before the failure.
            e.printStackTrace();
        }
        return json.toString();
    }
}
