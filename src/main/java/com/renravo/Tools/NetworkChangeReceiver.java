/*
 * On each broadcast, refreshes app data when a connection is present, but only after MainActivity
 * has been created and is still live. When a current user is loaded but the session is not marked
 * logged in, a sync runs before the refresh.
 */
package com.renravo.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.account.UserSession;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        // Errors inside the check are printed; anything thrown outside it is swallowed, so the
        // broadcast never throws.
        try
        {
            if (!MainActivity.created || MainActivity.instance == null)
            {
                return;
            }
            try
            {
                if (NetworkUtils.isConnected(context))
                {
                    if(ProfileFragment.currentUser !=null && !UserSession.loggedIn)
                    {
                        MainActivity.runSync(false);
                    }
                    MainActivity.refreshData();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {

        }
    }
}
