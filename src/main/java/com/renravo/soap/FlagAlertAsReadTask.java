/*
 * Marks one alert as read on the server in the background and updates the AlertsFragment. Unlike
 * the sibling tasks, handleResult calls onDataChanged before checking the reply, so the fragment
 * is notified on failure as well as on success. markRead(alertId) runs only when the reply has no
 * "$" or "#" prefix.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.AlertsFragment;
import com.renravo.MainActivity;
import com.renravo.Tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FlagAlertAsReadTask extends AsyncTask<Void,Void, SoapResult> {

    public static FlagAlertAsReadTask start(long alertId, AlertsFragment listener) {
        return (FlagAlertAsReadTask) new FlagAlertAsReadTask(alertId, listener).execute();
    }

    long alertId;
    AlertsFragment listener;

    public FlagAlertAsReadTask(long alertId, AlertsFragment listener) {
        this.alertId = alertId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.dismissProgress(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("FlagAlertAsReadSoapTask");
        // Connectivity is tested with the fragment's context field, read from the background
        // thread.
        if (!NetworkUtils.isConnected(listener.context))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("FlagAlertAsRead");
        // The parameter is named "AlertID", cased differently from the id parameters in the other
        // tasks.
        SoapClient.addParameter(request, "AlertID", alertId, long.class);

        SoapResult result = SoapClient.invoke(request);

        if (result!=null && result.value!=null && result.value.toString().startsWith("$")) {//SESSION Expired
            // The session-expired text here is an inline literal, also used in handleResult below,
            // rather than AppUtils.sessionExpiredMessage; changing it means editing both places.
            if(MainActivity.runSyncCheck(false))
                result = SoapClient.invoke(request);
            else
                result = new SoapResult("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");

        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result) {
        // Called first, so the fragment refreshes whichever branch below returns.
        listener.onDataChanged();
        if (result.value == null) {
            listener.showMessage(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            listener.showMessage("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");
            return;
        }
        if (result.value.toString().startsWith("#")) {
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            listener.showMessage(msg);
            return;
        }

        listener.markRead(alertId);
    }
}
