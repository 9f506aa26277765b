/*
 * Calls MainActivity.syncData on every broadcast this receiver gets, whatever the intent holds.
 */
package com.renravo.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renravo.MainActivity;

public class DateChengedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainActivity.syncData();
    }
}
