/*
 * Deletes a passenger registration on the server in the background and reports the outcome to the
 * PassengerInfoActivity. onPreExecute shows the activity's loading state with this task, and
 * doInBackground sends a DeleteRegisterAsPassenger request keyed by passengerId. handleResult
 * hides the loading state, then shows either an error dialog or the delete confirmation.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.PassengerInfoActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DeletePassengerTask extends AsyncTask<Void,Void, SoapResult> {

    public static DeletePassengerTask start(long passengerId, PassengerInfoActivity activity) {
        // execute() returns this same task, so the cast holds and the caller receives the running
        // instance.
        return (DeletePassengerTask) new DeletePassengerTask(passengerId, activity).execute();
    }

    long passengerId;
    PassengerInfoActivity activity;
    public DeletePassengerTask(long passengerId, PassengerInfoActivity activity) {
        this.passengerId = passengerId;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showLoading(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("DeletePassengerSoapTask");
        // Checked before any request is built; with no connection, a SoapResult made from a fixed
        // message is returned at once.
        if (!NetworkUtils.isConnected(activity))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("DeleteRegisterAsPassenger");
        SoapClient.addParameter(request, "passengerId", passengerId, long.class);

        SoapResult result = SoapClient.invoke(request);

        // A "$" prefix marks an expired session. After a true runSyncCheck(false) the request is
        // sent once more; otherwise the shared session-expired message replaces the reply.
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
            activity.showErrorDialog(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            activity.showErrorDialog(AppUtils.sessionExpiredMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            activity.showErrorDialog(msg);
            return;
        }

        // Success is any reply value that does not start with "$" or "#"; its content is not read.
        activity.showDeleteConfirmation();
    }
}
