/*
 * Deletes one of the user's trips on the server in the background and, on success, removes it from
 * the TripManagerFragment's list. The fragment shows a deleting dialog from onPreExecute and hides
 * it first thing in handleResult, so each handled result closes the dialog before any error is
 * shown or the trip is removed.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.TripManagerFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DeleteTripTask extends AsyncTask<Void,Void, SoapResult> {

    public static DeleteTripTask start(long tripId, TripManagerFragment listener) {
        return (DeleteTripTask) new DeleteTripTask(tripId, listener).execute();
    }

    long tripId;
    TripManagerFragment listener;
    public DeleteTripTask(long tripId, TripManagerFragment listener) {
        this.tripId = tripId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.showDeletingDialog(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("DeleteTripSoapTask");
        // Connectivity is checked through MainActivity.instance, rather than through the
        // fragment's context field that FlagTripAsFullTask uses.
        if (!NetworkUtils.isConnected(MainActivity.instance))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("DeleteTrip");
        SoapClient.addParameter(request, "tripId", tripId, long.class);

        SoapResult result = SoapClient.invoke(request);

        // A "$" reply leads to runSyncCheck(false), then either one resend of the same request or
        // the session-expired message in place of the reply.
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
        listener.hideDeletingDialog();
        if (result.value == null) {
            listener.showErrorDialog(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            listener.showErrorDialog(AppUtils.sessionExpiredMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            listener.showErrorDialog(msg);
            return;
        }

        // The tripId kept from construction decides which trip the fragment drops; the reply's
        // content is not used.
        listener.removeTrip(tripId);
    }
}
