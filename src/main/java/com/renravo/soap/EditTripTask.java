/*
 * Saves edits to an existing trip through a background SOAP call from UpdateTripInfoActivity. The
 * new trip data is serialized to JSON, URL-encoded and sent with the trip id and an updateAll
 * flag. Replies go through the same "$" and "#" checks as the other tasks. On success the activity
 * is shown a TripInfo rebuilt locally from the submitted data, not from the server's reply.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.UpdateTripInfoActivity;
import com.renravo.model.NewTripData;
import com.renravo.model.TripInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class EditTripTask extends AsyncTask<Void,Void, SoapResult> {

    public static EditTripTask start(long tripId, NewTripData info, boolean updateAll, UpdateTripInfoActivity activity) {
        return (EditTripTask) new EditTripTask(tripId, info, updateAll, activity).execute();
    }

    long tripId;
    NewTripData info;
    boolean updateAll;
    UpdateTripInfoActivity activity;
    public EditTripTask(long tripId, NewTripData info, boolean updateAll, UpdateTripInfoActivity activity) {
        this.tripId = tripId;
        this.info = info;
        this.updateAll = updateAll;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showSaving(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("EditTripSoapTask");
        if (!NetworkUtils.isConnected(activity))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("EditTrip");
        // The JSON is URL-encoded as UTF-8 before sending; if encoding throws, the raw JSON is
        // sent unchanged. Example: a space in the JSON travels as "+".
        String editTripInfoJsonStr = info.toJson();
        try {
            editTripInfoJsonStr = URLEncoder.encode(editTripInfoJsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SoapClient.addParameter(request, "tripId", tripId, Long.class);
        SoapClient.addParameter(request, "editTripInfoJsonStr", editTripInfoJsonStr, String.class);
        // updateAll is passed through unchanged from start; this task does not interpret it.
        SoapClient.addParameter(request, "updateAll", updateAll, boolean.class);

        SoapResult result = SoapClient.invoke(request);

        // An expired session ("$") gets one resend after a successful runSyncCheck(false);
        // otherwise the reply becomes the session-expired message.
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
        activity.hideSaving();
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

        // toTripInfo(tripId) builds the result from the same NewTripData that was sent; the
        // reply's value is not read beyond the prefix checks above.
        TripInfo ti = info.toTripInfo(tripId);
        activity.showResultDialog(ti, 2);
    }
}
