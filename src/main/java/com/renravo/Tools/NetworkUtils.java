/*
 * Sorts the device's connectivity into this class's own codes: an active Wi-Fi or mobile network
 * is checked first, then a Wi-Fi hotspot through reflection. isConnected treats any code except
 * TYPE_NONE as connected, so a device acting as a hotspot counts as online even with no active
 * network.
 */
package com.renravo.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class NetworkUtils
{
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_WIFI_AP = 3;
    public static int TYPE_NONE = 0;

    public static boolean isConnected(Context context)
    {
        // A null context returns false before any system service is queried.
        return context != null && getConnectionType(context)!=TYPE_NONE;
    }

    public static int getConnectionType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null)
        {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return TYPE_WIFI;
            }
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return TYPE_MOBILE;
            }
        }

        // Other active network types, such as Ethernet, also reach this line and report hotspot or
        // none.
        return (isWifiApEnabled(context) ? TYPE_WIFI_AP : TYPE_NONE);
    }

    /**
     * Taken from the first context passed and reused for all later calls.
     */
    static WifiManager wifiManager=null;
    public static boolean isWifiApEnabled(Context context)
    {
        if(wifiManager==null)
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        boolean isAPEnabled = false;
        Method method = null;
        try
        {
            // Calls WifiManager's non-public isWifiApEnabled by reflection; any failure, including
            // a missing method, yields false.
            method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            isAPEnabled = (Boolean)method.invoke(wifiManager);
        }
        catch(Throwable ignored) {}
        return isAPEnabled;
    }
}
