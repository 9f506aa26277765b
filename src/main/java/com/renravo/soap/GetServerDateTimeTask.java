/*
 * Fetches the server's date and time over SOAP and hands it to MainActivity as a time offset. A
 * static running flag lets only one request run at once: start sets it, and onPostExecute clears
 * it in a finally block whatever the outcome. failed records whether the last attempt yielded a
 * usable time.
 */
package com.renravo.soap;

import android.os.AsyncTask;
import android.util.Log;

import com.renravo.MainActivity;
import com.renravo.Tools.NetworkUtils;
import com.renravo.Tools.DateUtils.DateConverter;

import java.util.Calendar;

public class GetServerDateTimeTask  extends AsyncTask<Void, Void, SoapResult> {
	MainActivity activity;
	public boolean failed = false;
	/**
	 * Shared by all instances; start returns null while it is set, and it stays set until
	 * onPostExecute finishes.
	 */
	static volatile boolean running = false;
	
	public GetServerDateTimeTask(MainActivity activity) {
		this.activity = activity;
	}

	static public GetServerDateTimeTask start(MainActivity activity) {
		GetServerDateTimeTask task = null;
		if (activity != null && !running) {
			running = true;
			task = (GetServerDateTimeTask) new GetServerDateTimeTask(activity).execute();
		}
		return task;
	}
	
    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    static private SoapResult requestServerTime(MainActivity activity) {
        SoapResult result = null;
        // The connectivity check comes before any request is built and returns a message-only
        // SoapResult, so onPostExecute takes the error path.
        if (!NetworkUtils.isConnected(activity)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetServerDateTime");
            result = SoapClient.invoke(request);
        }

        return result;
    }

    @Override
    public SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetServerDateTimeSoapTask");
    	return requestServerTime(activity);
    }

    @Override
    protected void onPostExecute(SoapResult result) {
		try {
	        if (result.value == null) {
	    		failed = true;
	        	activity.onNotificationText(result.errorMessage);
	        } else {
				// J2G turns the reply text into a Calendar; any exception from this or from the
				// activity is caught, logged and marks failed.
				Calendar day = DateConverter.J2G(result.value.toString());
	    		failed = false;
				activity.setTimeOffset(day);
	        }
		} catch(Exception ex) {
			failed = true;
			Log.d("aaa", String.valueOf(ex));
		} finally {
			running = false;
		}
    }
}
