/*
 * Holds a passenger's profile, request details, rating and verification state. parseList builds
 * these objects in bulk from a URL-encoded JSON array, and Parcelable passes them between Android
 * components. parseList reads the required keys with get calls and copies the optional ones only
 * when present, so absent ones keep their field defaults. writeToParcel and
 * CREATOR.createFromParcel move every field in one shared order, with the date as a DateConverter
 * string and the booleans as single bytes.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renravo.Tools.DateUtils.DateConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Passenger implements Parcelable {
    public long passengerId;
    public int userId;
    public String firstName;
    public String surname;
    public String nationalId;
    public String sex;
    public int age;
    public boolean married;
    public String cellPhone1;
    public String cellPhone2;
    public String imageUrl;

    public Calendar registerDateTime;
    public boolean accepted;
    /**
     * parseList casts the JSON int to a byte and keeps only its low 8 bits, so 5 stays 5 while 200
     * becomes -56.
     */
    public byte count;
    /**
     * The empty-string default stays when the JSON has no RequestComment key, and the same holds
     * for selfDescription.
     */
    public String requestComment = "";
    public String selfDescription = "";
    /**
     * Narrowed from the JSON int like count, and left at 0 along with rateCount when there is no
     * Rate key.
     */
    public byte rate;
    public int rateCount;
    public boolean ratedByDriver;

    public boolean cellPhoneVerified;
    public boolean bankAccountVerified;
    public boolean idCardVerified;
    public boolean instagramVerified;
    public boolean sexVerified;

    /**
     * Returns whatever passengers were parsed before the first failure. A JSONException on the
     * third element logs the trace and returns the first two. A malformed string or a non-array
     * gives an empty list, and the result is never null.
     */
    public static List<Passenger> parseList(String s) {
        List<Passenger> list = new ArrayList<Passenger>();
        try {
            // Decoded as UTF-8 first, so %XX sequences become characters and '+' becomes a space.
            s = URLDecoder.decode(s, "UTF-8");
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);

                Passenger p = new Passenger();
                // The keys from ID through Count use get calls and are required, so a missing one
                // throws and ends the parsing of all later elements.
                p.passengerId = jo.getLong("ID");
                p.userId = jo.getInt("UserId");
                p.firstName = jo.getString("FirstName");
                p.surname = jo.getString("Surname");
                p.nationalId = jo.getString("NationalID");
                p.sex = jo.getString("Sex");
                p.age = jo.getInt("Age");
                p.married = jo.getBoolean("Married");
                p.cellPhone1 = jo.getString("CellPhone1");
                p.cellPhone2 = jo.getString("CellPhone2");
                p.imageUrl = jo.getString("ImageUrl");
                p.registerDateTime = DateConverter.stringToCalendar(jo.getString("RegisterAsPassengerDateTimeStr"));
                p.accepted = jo.getBoolean("Accepted");
                p.count = (byte) jo.getInt("Count");
                if (jo.has("RequestComment"))
                    p.requestComment = jo.getString("RequestComment");
                if (jo.has("PassengerSelfDescription"))
                    p.selfDescription = jo.getString("PassengerSelfDescription");
                // Rate and RateCount are read together: if Rate is present without RateCount,
                // getInt throws and parsing stops.
                if (jo.has("Rate")) {
                    p.rate = (byte) jo.getInt("Rate");
                    p.rateCount = jo.getInt("RateCount");
                }
                if (jo.has("RatedByDriver")) {
                    p.ratedByDriver = jo.getBoolean("RatedByDriver");
                }
                // Each verification flag stays false when its key is absent.
                if (jo.has("PassengerCellPhoneVerified")) {
                    p.cellPhoneVerified = jo.getBoolean("PassengerCellPhoneVerified");
                }
                if (jo.has("PassengerBankAccountVerified")) {
                    p.bankAccountVerified = jo.getBoolean("PassengerBankAccountVerified");
                }
                if (jo.has("PassengerIdCardVerified")) {
                    p.idCardVerified = jo.getBoolean("PassengerIdCardVerified");
                }
                if (jo.has("PassengerInstagramVerified")) {
                    p.instagramVerified = jo.getBoolean("PassengerInstagramVerified");
                }
                if (jo.has("PassengerSexVerified")) {
                    p.sexVerified = jo.getBoolean("PassengerSexVerified");
                }
                // Only fully parsed passengers reach the list, because any throw above skips this
                // line.
                list.add(p);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {

        @Override
        public Passenger[] newArray(int size) {
            return new Passenger[size];
        }

        @Override
        public Passenger createFromParcel(Parcel in) {
            Passenger p = new Passenger();
            // This order must match writeToParcel exactly, because inserting or moving a field in
            // one and not the other shifts every later read.
            p.passengerId = in.readLong();
            p.userId = in.readInt();
            p.firstName = in.readString();
            p.surname = in.readString();
            p.nationalId = in.readString();
            p.sex = in.readString();
            p.age = in.readInt();
            p.married = in.readByte() != 0;
            p.cellPhone1 = in.readString();
            p.cellPhone2 = in.readString();
            p.imageUrl = in.readString();
            p.registerDateTime = DateConverter.stringToCalendar(in.readString());
            p.accepted = in.readByte() != 0;
            // count and rate travel as raw bytes, so no narrowing happens here, unlike in
            // parseList.
            p.count = in.readByte();
            p.requestComment = in.readString();
            p.selfDescription = in.readString();
            p.rate = in.readByte();
            p.rateCount = in.readInt();
            p.ratedByDriver = in.readByte() != 0;
            p.cellPhoneVerified = in.readByte() != 0;
            p.bankAccountVerified = in.readByte() != 0;
            p.idCardVerified = in.readByte() != 0;
            p.instagramVerified = in.readByte() != 0;
            p.sexVerified = in.readByte() != 0;
            return p;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.passengerId);
        dest.writeInt(this.userId);
        dest.writeString(this.firstName);
        dest.writeString(this.surname);
        dest.writeString(this.nationalId);
        dest.writeString(this.sex);
        dest.writeInt(this.age);
        dest.writeByte((byte) (this.married ? 1 : 0));
        dest.writeString(this.cellPhone1);
        dest.writeString(this.cellPhone2);
        dest.writeString(this.imageUrl);
        dest.writeString(DateConverter.calendarToString(this.registerDateTime));
        dest.writeByte((byte) (this.accepted ? 1 : 0));
        dest.writeByte(this.count);
        dest.writeString(this.requestComment);
        dest.writeString(this.selfDescription);
        dest.writeByte(this.rate);
        dest.writeInt(this.rateCount);
        // ratedByDriver and the five verification flags come last, in the same order
        // createFromParcel reads them.
        dest.writeByte((byte) (this.ratedByDriver ? 1 : 0));
        dest.writeByte((byte) (this.cellPhoneVerified ? 1 : 0));
        dest.writeByte((byte) (this.bankAccountVerified ? 1 : 0));
        dest.writeByte((byte) (this.idCardVerified ? 1 : 0));
        dest.writeByte((byte) (this.instagramVerified ? 1 : 0));
        dest.writeByte((byte) (this.sexVerified ? 1 : 0));
    }
}
