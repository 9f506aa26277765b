/*
 * Wraps one private SharedPreferences file, named by the app_name string resource, behind typed
 * read and write helpers and shared key names. writeValue picks the storage type from the value's
 * runtime class and commits synchronously; a null value deletes the key instead. Values must be
 * read back with the helper matching their stored type.
 */
package com.renravo.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.renravo.R;

import java.util.Set;

public class PreferenceHelper {

    /**
     * Key names shared by callers; renaming one leaves data already stored under the old name
     * unreachable.
     */
    public static class PreferenceKeys {
        public static String programStateKey = "programState";
        public static String lastTripSearchResultKey = "LastTripSearchResult";
        public static String lastTripSearchResultDateKey = "LastTripSearchResultDate";
        public static String userRoleKey = "UserRole";
        public static String serverNameKey = "ServerNameStr";
        public static String nextNotificationIdKey = "NextNotificaionId";
        public static String firstRunKey = "FirstRun1Str";
        public static String registeredCellPhoneKey = "RegisteredCellPhone";
    }
    /**
     * Named default values for boolean reads.
     */
    public static class PreferenceFlags
    {
        public static boolean enabledByDefault = true;
        public static boolean disabledByDefault = false;
    }

    private static SharedPreferences getPreferences(Context c) {

        // Every helper resolves to this same file, so all keys share one namespace.
        return c.getSharedPreferences(c.getResources().getString( R.string.app_name), Context.MODE_PRIVATE);
    }

    public static void writeValue(Context context, String key, Object value,String className) {
        if (value == null) {
            // A null value with a null or empty className writes and removes nothing.
            if (className == null || className.equals("")) {
                new Exception("Error in WriteObject(): key: " + key + " className is null or empty");
                return;
            }
            // Otherwise a null value removes the key.
            removeValue(context, key, className);

            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else if (value instanceof Double) {
            // A Double is stored as its raw bit pattern in a long, so readLong followed by
            // Double.longBitsToDouble recovers it; 1.0 is stored as 4607182418800017408.
            editor.putLong(key, Double.doubleToRawLongBits((Double) value));
        } else {
            // Unsupported types write nothing, though commit still runs.
            new Exception("Error in WriteObject: key: " + key + "  value: " + String.valueOf(value.getClass()));
        }
        // commit blocks until the file is written.
        editor.commit();
    }

    public static String readString(Context context, String key, String defaultValue) {
        // Only readString accepts a null context, returning the default in that case.
        if(context!=null)
        {
            return getPreferences(context).getString(key, defaultValue);
        }

        return defaultValue;
    }

    public static int readInt(Context context, String key, int defaultValue) {
        // Reading a key stored under another type throws ClassCastException from
        // SharedPreferences.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static Boolean readBoolean(Context context, String key, Boolean defaultValue) {
        // defaultValue is unboxed, so it must not be null.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static Long readLong(Context context, String key, Long defaultValue) {
        // The same unboxing rule applies; Doubles written by writeValue come back here as their
        // long bits.
        return getPreferences(context).getLong(key, defaultValue);

    }

    public static void removeValue(Context context, String key, String className) {
        // Removes the key whatever className is, and commits synchronously.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(key);
        editor.commit();
    }
}
