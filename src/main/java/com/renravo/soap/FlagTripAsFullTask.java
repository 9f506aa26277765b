/*
 * Sets or clears a trip's full flag on the server in the background for TripManagerFragment. The
 * same flagAsFull value is sent as the FlagAsFull parameter and, after a successful reply, passed
 * to setTripFull, so the local list changes only once the server reply has no error prefix. A
 * saving dialog opened in onPreExecute is closed at the start of handleResult.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.TripManagerFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FlagTripAsFullTask extends AsyncTask<Void,Void, SoapResult> {

    /**
     * True and false both use the same FlagTripAsFull request; the value is not checked here.
     */
    public static FlagTripAsFullTask start(long tripId, boolean flagAsFull, TripManagerFragment listener) {
        return (FlagTripAsFullTask) new FlagTripAsFullTask(tripId, flagAsFull, listener).execute();
    }

    long tripId;
    boolean flagAsFull;
    TripManagerFragment listener;
    public FlagTripAsFullTask(long tripId, boolean flagAsFull, TripManagerFragment listener) {
        this.tripId = tripId;
        this.flagAsFull = flagAsFull;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.showSavingDialog(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("FlagTripAsFullSoapTask");
        if (!NetworkUtils.isConnected(listener.context))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("FlagTripAsFull");
        SoapClient.addParameter(request, "tripId", tripId, long.class);
        SoapClient.addParameter(request, "FlagAsFull", flagAsFull, boolean.class);

        SoapResult result = SoapClient.invoke(request);

        // On a "$" reply the request is resent once if runSyncCheck(false) succeeds; a failed
        // check replaces the reply with the session-expired message.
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
        listener.hideSavingDialog();
        if (result.value == null) {
            listener.showFailureMessage(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            listener.showFailureMessage(AppUtils.sessionExpiredMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            // Example: "#Not%20allowed" is shown through showFailureMessage as "Not allowed".
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            listener.showFailureMessage(msg);
            return;
        }

        // Reached only for a value with neither prefix. tripId and flagAsFull come from the
        // constructor, not from the reply.
        listener.setTripFull(tripId, flagAsFull);
    }
}
