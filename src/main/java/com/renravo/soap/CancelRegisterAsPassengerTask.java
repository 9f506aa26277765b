/*
 * Cancels the user's passenger registration on a trip with a SOAP call run in the background, then
 * reports to the TripInfoActivity. onPreExecute attaches the task to the activity, doInBackground
 * sends the request, and handleResult reads the reply by its first character: "$" means an expired
 * session, "#" carries an error message, and anything else is success.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.TripInfoActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CancelRegisterAsPassengerTask extends AsyncTask<Void,Void, SoapResult> {

    public static CancelRegisterAsPassengerTask start(long tripId, TripInfoActivity activity) {
        return (CancelRegisterAsPassengerTask) new CancelRegisterAsPassengerTask(tripId, activity).execute();
    }

    long tripId;
    TripInfoActivity activity;
    public CancelRegisterAsPassengerTask(long tripId, TripInfoActivity activity) {
        this.tripId = tripId;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.attachTask(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("CancelRegisterAsPassengerSoapTask");
        if (!NetworkUtils.isConnected(activity))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("CancelRegisterAsPassenger");
        SoapClient.addParameter(request, "tripId", tripId, long.class);

        SoapResult result = SoapClient.invoke(request);

        // On a "$" reply, runSyncCheck(false) is tried; if it returns true the same request is
        // sent once more, otherwise the reply is replaced with the session-expired message. A
        // second "$" reply is not retried and reaches handleResult.
        if (result!=null && result.value!=null && result.value.toString().startsWith("$")) {//SESSION Expired
            if(MainActivity.runSyncCheck(false))
                result = SoapClient.invoke(request);
            else
                result = new SoapResult(AppUtils.sessionExpiredMessage);

        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result) {
        activity.hideLoading();
        if (result.value == null) {
            activity.showErrorWithAck(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            activity.showErrorWithAck(AppUtils.sessionExpiredMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            // Example: "#Trip%20full" becomes "Trip full"; if decoding throws, the text after "#"
            // is shown as it is.
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            activity.showErrorWithAck(msg);
            return;
        }

        // Reached only when the reply has a value starting with neither "$" nor "#".
        activity.onRequestCancelled();
    }
}
