/*
 * Holds a credit balance and a per-trip charge, built by fromJson from a URL-encoded JSON string
 * and passed between Android components as a Parcelable. fromJson decodes the text as UTF-8 before
 * parsing it, and writeToParcel and the CREATOR move the two ints in the same order.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditInfo implements Parcelable {
    public int credit;
    public int chargePerTrip;

    public static CreditInfo fromJson(String jsonStr) {
        try {
            // Decoding turns %XX sequences into characters and '+' into a space before the JSON
            // parser sees the text.
            jsonStr = URLDecoder.decode(jsonStr, "UTF-8");
            JSONObject json = new JSONObject(jsonStr);
            CreditInfo creditInfo = new CreditInfo();
            // getInt throws if either key is missing or can't be read as an int, so a partial
            // object returns null rather than a half-filled instance.
            creditInfo.credit = json.getInt("credit");
            creditInfo.chargePerTrip = json.getInt("chargePerTrip");
            return creditInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Parcelable.Creator<CreditInfo> CREATOR = new Parcelable.Creator<CreditInfo>() {

        @Override
        public CreditInfo[] newArray(int size) {
            return new CreditInfo[size];
        }

        @Override
        public CreditInfo createFromParcel(Parcel in) {

            CreditInfo cred = new CreditInfo();
            // The reads must follow writeToParcel's order, credit first and then chargePerTrip, or
            // the two values swap.
            cred.credit = in.readInt();
            cred.chargePerTrip = in.readInt();
            return cred;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(credit);
        dest.writeInt(chargePerTrip);
    }
}
