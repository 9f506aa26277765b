/*
 * Models a user's full profile and converts it to and from the JSON shape the app exchanges.
 * toJson writes every field, with the birth date formatted by DateUtils and the location split
 * into Lat and Lng. fromJson URL-decodes its input first and then reads the fields back. Most keys
 * are required, and a handful are optional with defaults. The two directions differ:
 * IntroducerCode, KnowIntroducerPersonally, InformReason, Imei, DeviceId, Version, Lat and Lng are
 * only written, while IntroducingCode is only read.
 */
package com.renravo.account;

import com.renravo.Tools.DateUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    public int userId;
    public String introducerCode;
    public boolean knowIntroducerPersonally;
    public String password;
    public String firstName;
    public String surname;
    public String nationalId;
    public Calendar birthDate;
    public String birthPlace;
    public String sex;
    public boolean married;
    public String cellPhone1;
    public String cellPhone2;
    public boolean cellPhoneVerified;
    public String currentCity;
    public String currentArea;
    public String homePhone;
    public String job;
    public String education;
    public String email;
    public boolean emailVerified;
    public String homeAddress;
    public String drivingLicenseId;
    public String passportNo;
    public int bankId;
    public String bankAccountNo;
    public boolean bankCardRegistered;
    public String bankAccountSheba;
    public String bankAccountType;
    public boolean bankAccountVerified;
    public String imageUrl;
    public String imageUrlTemp;
    public boolean carInfo;
    /**
     * Held as a byte, so fromJson narrows the incoming integer with a cast.
     */
    public byte rate;
    public int rateCount;
    public String informReason;
    public String imei;
    public String deviceId;
    public String version;
    /**
     * Set only by fromJson when IntroducingCode is present; toJson never writes it, unlike
     * introducerCode.
     */
    public String introducingCode;

    /**
     * These initial values remain whenever fromJson finds the matching optional key absent.
     */
    public String selfDescription = "";
    public boolean instagramRegistered = false;
    public boolean instagramVerified = false;
    public boolean idCardRegistered = false;
    public boolean idCardVerified = false;

    /**
     * Starts at 0,0 so toJson can always read latitude and longitude; the constructor replaces it
     * only with a non-null location.
     */
    public LatLng locationLatLng = new LatLng(0, 0);

    /**
     * Leaves every field at its default; fromJson and UserSession.loadProfile then fill it one
     * field at a time.
     */
    public UserProfile() {

    }

    /**
     * Sets only the fields passed in. userId, cellPhone2, emailVerified, address, document, bank,
     * image, rating and Instagram or ID-card fields keep their defaults.
     */
    public UserProfile(String introducerCode, boolean knowIntroducerPersonally, String password, String firstName, String surname, String nationalId, String sex, Calendar birthDate, String birthPlace, boolean married, String cellPhone1, boolean cellPhoneVerified, String currentCity, String currentArea, String homePhone, String job, String education, String email, String informReason, String selfDescription, String imei, String deviceId, String version, LatLng location) {
        this.introducerCode = introducerCode;
        this.knowIntroducerPersonally = knowIntroducerPersonally;
        this.password = password;
        this.firstName = firstName;
        this.surname = surname;
        this.nationalId = nationalId;
        this.sex = sex;
        this.birthDate = birthDate;
        this.birthPlace = birthPlace;
        this.married = married;
        this.cellPhone1 = cellPhone1;
        this.cellPhoneVerified = cellPhoneVerified;
        this.currentCity = currentCity;
        this.currentArea = currentArea;
        this.homePhone = homePhone;
        this.job = job;
        this.education = education;
        this.email = email;
        this.informReason = informReason;
        // A null argument replaces the empty-string default, and toJson will then leave
        // SelfDescription out.
        this.selfDescription = selfDescription;
        this.imei = imei;
        this.deviceId = deviceId;
        this.version = version;
        if (location != null)
            this.locationLatLng = location;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // Written even when unset, as 0 from the no-arg constructor.
            json.put("ID", userId);
            json.put("IntroducerCode", introducerCode);
            json.put("KnowIntroducerPersonally", knowIntroducerPersonally);
            json.put("Password", password);
            json.put("FirstName", firstName);
            json.put("Surname", surname);
            json.put("NationalID", nationalId);
            json.put("Sex", sex);
            // The date goes out as text under BirthDateStr, the same key fromJson parses back.
            json.put("BirthDateStr", DateUtils.DateConverter.formatDate(birthDate));
            json.put("BirthPlace", birthPlace);
            json.put("Married", married);
            json.put("CellPhone1", cellPhone1);
            json.put("CellPhone2", cellPhone2);
            json.put("CellPhoneVerified", cellPhoneVerified);
            json.put("CurrentCity", currentCity);
            json.put("CurrentArea", currentArea);
            json.put("HomePhone", homePhone);
            json.put("Job", job);
            json.put("Education", education);
            json.put("Email", email);
            json.put("EmailVerified", emailVerified);
            json.put("HomeAddress", homeAddress);
            json.put("DrivingLicenseID", drivingLicenseId);
            json.put("PassportNo", passportNo);
            json.put("BankID", bankId);
            json.put("BankAccountNo", bankAccountNo);
            json.put("BankCardRegistered", bankCardRegistered);
            // The key is spelled BankAccontSheba here and in fromJson, so both places must change
            // together.
            json.put("BankAccontSheba", bankAccountSheba);
            json.put("BankAccountType", bankAccountType);
            json.put("BankAccountVerified", bankAccountVerified);
            json.put("ImageUrl", imageUrl);
            json.put("ImageUrlTemp", imageUrlTemp);
            json.put("CarInfo", carInfo);
            json.put("Rate", rate);
            json.put("RateCount", rateCount);
            json.put("InformReason", informReason);
            json.put("SelfDescription", selfDescription);
            json.put("InstagramRegistered", instagramRegistered);
            json.put("InstagramVerified", instagramVerified);
            json.put("IdCardRegistered", idCardRegistered);
            json.put("IdCardVerified", idCardVerified);
            json.put("Imei", imei);
            json.put("DeviceId", deviceId);
            json.put("Version", version);
            // Location goes out as two numbers; fromJson does not read them, so a parsed profile
            // keeps the 0,0 default.
            json.put("Lat", locationLatLng.latitude);
            json.put("Lng", locationLatLng.longitude);
        } catch (JSONException e) {
            // The exception is only printed, for example one from a non-finite coordinate. The
            // returned string then holds just the keys put before it.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null when URL decoding fails, the text is not valid JSON, or a required key is
     * absent or has the wrong type. Callers must handle a null result.
     */
    public static UserProfile fromJson(String json) {
        try {
            String charset = "UTF-8";
            // Decoding turns + into a space and %XX sequences into characters before parsing. For
            // example, a value written as a+b arrives as "a b".
            json = URLDecoder.decode(json, charset);
            JSONObject object = new JSONObject(json);
            UserProfile profile = new UserProfile();
            // getInt and getString throw when a key is absent, so every unguarded read below is
            // required. getString also turns a JSON null into the text null.
            profile.userId = object.getInt("ID");
            profile.password = object.getString("Password");
            profile.firstName = object.getString("FirstName");
            profile.surname = object.getString("Surname");
            profile.nationalId = object.getString("NationalID");
            profile.sex = object.getString("Sex");
            // Parses the text toJson wrote under BirthDateStr back into a Calendar.
            profile.birthDate = DateUtils.DateConverter.parseDate(object.getString("BirthDateStr"));
            profile.birthPlace = object.getString("BirthPlace");
            profile.married = object.getBoolean("Married");
            profile.cellPhone1 = object.getString("CellPhone1");
            profile.cellPhone2 = object.getString("CellPhone2");
            profile.cellPhoneVerified = object.getBoolean("CellPhoneVerified");
            profile.currentCity = object.getString("CurrentCity");
            profile.currentArea = object.getString("CurrentArea");
            profile.homePhone = object.getString("HomePhone");
            profile.job = object.getString("Job");
            profile.education = object.getString("Education");
            profile.email = object.getString("Email");
            profile.emailVerified = object.getBoolean("EmailVerified");
            profile.homeAddress = object.getString("HomeAddress");
            profile.drivingLicenseId = object.getString("DrivingLicenseID");
            profile.passportNo = object.getString("PassportNo");
            profile.bankId = object.getInt("BankID");
            profile.bankAccountNo = object.getString("BankAccountNo");
            // When this key is absent the field keeps false instead of failing the whole parse.
            if (object.has("BankCardRegistered"))
                profile.bankCardRegistered = object.getBoolean("BankCardRegistered");
            profile.bankAccountSheba = object.getString("BankAccontSheba");
            profile.bankAccountType = object.getString("BankAccountType");
            profile.bankAccountVerified = object.getBoolean("BankAccountVerified");
            profile.imageUrl = object.getString("ImageUrl");
            profile.imageUrlTemp = object.getString("ImageUrlTemp");
            // Optional keys: when absent, each field keeps its initial empty text or false.
            if (object.has("SelfDescription"))
                profile.selfDescription = object.getString("SelfDescription");
            if (object.has("InstagramRegistered"))
                profile.instagramRegistered = object.getBoolean("InstagramRegistered");
            if (object.has("InstagramVerified"))
                profile.instagramVerified = object.getBoolean("InstagramVerified");
            if (object.has("IdCardRegistered"))
                profile.idCardRegistered = object.getBoolean("IdCardRegistered");
            if (object.has("IdCardVerified"))
                profile.idCardVerified = object.getBoolean("IdCardVerified");

            // CarInfo is required even though it sits among the optional reads, so a response
            // without it makes the method return null.
            profile.carInfo = object.getBoolean("CarInfo");
            if (object.has("Rate"))
                profile.rate = (byte) object.getInt("Rate");
            if (object.has("RateCount"))
                profile.rateCount = object.getInt("RateCount");
            if (object.has("IntroducingCode"))
                profile.introducingCode = object.getString("IntroducingCode");
            return profile;
        } catch (JSONException e) {
            // Both kinds of failure are only printed and fall through to the null return.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
