/*
 * Requests seats on a trip, sending the trip id, a seat count and a comment, with the one-retry
 * session check used by the other tasks. A "#" reply carries a URL-encoded error that is decoded
 * and shown. Any other value not starting with "$" counts as success, and onRequestSubmitted gets
 * the requested count, not data from the reply.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.TripInfoActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RegisterAsPassengerTask extends AsyncTask<Void, Void, SoapResult> {
	long tripId;
	/**
	 * As a byte it holds -128 to 127; it is widened to int when sent.
	 */
	byte count;
	String requestComment;
	TripInfoActivity activity;
	

	static public RegisterAsPassengerTask start(long tripId, byte count, String requestComment, TripInfoActivity activity) {
		return (RegisterAsPassengerTask) new RegisterAsPassengerTask(tripId, count, requestComment, activity).execute();
	}
	
	public RegisterAsPassengerTask(long tripId, byte count, String requestComment, TripInfoActivity activity) {
		this.tripId = tripId;
		this.count = count;
		this.requestComment = requestComment;
		this.activity = activity;
	}

    @Override
	protected void onPreExecute() {
    	activity.showTask(this);
        super.onPreExecute();
    }
    
    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("RegisterAsPassengerSoapTask");
        SoapResult result = null;
        if (!NetworkUtils.isConnected(activity)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("RegisterAsPassenger");
            SoapClient.addParameter(request, "tripId", tripId, Long.TYPE);
            // Example: count 3 is sent as the int 3, declared as the primitive int type.
            SoapClient.addParameter(request, "count", (int)count, Integer.TYPE);
            SoapClient.addParameter(request, "requestComment", requestComment, String.class);
            result = SoapClient.invoke(request);
            if ((result != null) && (result.value != null) && result.value.toString().startsWith("$")) {
            	if (MainActivity.runSyncCheck(false))
            		result = SoapClient.invoke(request);
            	else
            		result = new SoapResult(AppUtils.sessionExpiredMessage);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
    	// The loading indicator is dismissed before any branch, so it is cleared on every outcome.
    	activity.dismissLoading();
        if (result.value == null) {
        	activity.showError(result.errorMessage);
        } else {
        	if (result.value.toString().startsWith("$")) {
            	activity.showError(AppUtils.sessionExpiredMessage);
        	} else if (result.value.toString().startsWith("#")) {
        		String error = result.value.toString().substring(1);
        		try {
					error = URLDecoder.decode(error, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        		activity.showError(error);
        	} else {
	        	// The reply's content is not read here; the count passed is the one that was
	        	// requested.
	        	activity.onRequestSubmitted(count);
        	}
        }
    }
}
