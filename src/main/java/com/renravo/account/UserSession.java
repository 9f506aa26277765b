/*
 * Stores part of the logged-in user's profile in private SharedPreferences under
 * AppUtils.prefsName and keeps a process-wide loggedIn flag. saveProfile writes the subset,
 * clearProfile overwrites the same keys with blanks and an ID of -1, and loadProfile treats an ID
 * of -1 as no session. The flag lives only in memory and loadProfile does not set it. After a
 * restart it therefore reads false even when a stored profile exists.
 */
package com.renravo.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.renravo.Tools.AppUtils;

public class UserSession {
    public static boolean loggedIn = false;

    public static void saveProfile(Activity activity, UserProfile profile) {
        loggedIn = true;

        // Only these twelve keys are stored. Other fields, such as nationalId or birthDate, are
        // not kept and are left null after loadProfile.
        SharedPreferences sharedPref = activity.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // A profile whose userId is -1 is stored but would later load as no session.
        prefEditor.putInt("ID", profile.userId);
        prefEditor.putString("Email", profile.email);
        prefEditor.putString("CellPhone", profile.cellPhone1);
        prefEditor.putString("Password", profile.password);
        prefEditor.putString("FirstName", profile.firstName);
        prefEditor.putString("Surname", profile.surname);
        prefEditor.putString("Sex", profile.sex);
        prefEditor.putBoolean("CarInfo", profile.carInfo);
        prefEditor.putString("ImageUrl", profile.imageUrl);
        prefEditor.putString("ImageUrlTemp", profile.imageUrlTemp);
        prefEditor.putBoolean("BankCardRegistered", profile.bankCardRegistered);
        prefEditor.putBoolean("IdCardRegistered", profile.idCardRegistered);
        // commit writes before returning, so a loadProfile that follows sees the new values.
        prefEditor.commit();
    }


    public static void clearProfile(Context context) {
        loggedIn = false;

        SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // -1 is the value loadProfile checks for. Keys are overwritten rather than removed, so the
        // file keeps blank entries.
        prefEditor.putInt("ID", -1);
        prefEditor.putString("Email", "");
        prefEditor.putString("CellPhone", "");
        prefEditor.putString("Password", "");
        prefEditor.putString("FirstName", "");
        prefEditor.putString("Surname", "");
        prefEditor.putString("Sex", "");
        prefEditor.putBoolean("CarInfo", false);
        prefEditor.putString("ImageUrl", "");
        prefEditor.putString("ImageUrlTemp", "");
        prefEditor.putBoolean("BankCardRegistered", false);
        prefEditor.putBoolean("IdCardRegistered", false);
        prefEditor.commit();

    }


    public static UserProfile loadProfile(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
        // A missing ID key also gives -1 through the default, so a fresh install and a cleared
        // session both return null.
        if (sharedPref.getInt("ID", -1) == -1)
            return null;
        else {
            UserProfile profile = new UserProfile();
            // Fields that saveProfile does not store stay at UserProfile's defaults, for example a
            // null nationalId and a 0,0 location.
            profile.userId = sharedPref.getInt("ID", -1);
            profile.email = sharedPref.getString("Email", "");
            profile.cellPhone1 = sharedPref.getString("CellPhone", "");
            profile.password = sharedPref.getString("Password", "");
            profile.firstName = sharedPref.getString("FirstName", "");
            profile.surname = sharedPref.getString("Surname", "");
            profile.sex = sharedPref.getString("Sex", "");
            profile.carInfo = sharedPref.getBoolean("CarInfo", false);
            profile.imageUrl = sharedPref.getString("ImageUrl", "");
            profile.imageUrlTemp = sharedPref.getString("ImageUrlTemp", "");
            profile.bankCardRegistered = sharedPref.getBoolean("BankCardRegistered", false);
            profile.idCardRegistered = sharedPref.getBoolean("IdCardRegistered", false);
            return profile;
        }
    }
}
