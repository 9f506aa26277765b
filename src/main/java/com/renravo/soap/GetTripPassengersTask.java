/*
 * Fetches a trip's passenger list for PassengersActivity, with progress shown before the call and
 * hidden after. If the first reply starts with "$", the background thread calls
 * MainActivity.runSyncCheck(true); when that returns true the same request is repeated once, and
 * otherwise the session-expired message is substituted. On the main thread, a missing value or "$"
 * is an error, "#" gives a fixed message instead of a list, and anything else is decoded into
 * passengers.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.PassengersActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.Passenger;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

public class GetTripPassengersTask extends AsyncTask<Void, Void, SoapResult> {
	long tripId;
	PassengersActivity activity;
	

	static public GetTripPassengersTask start(long tripId, PassengersActivity activity) {
		return (GetTripPassengersTask) new GetTripPassengersTask(tripId, activity).execute();
	}
	
	public GetTripPassengersTask(long tripId, PassengersActivity activity) {
		this.tripId = tripId;
		this.activity = activity;
	}

    @Override
	protected void onPreExecute() {
    	activity.showProgress(this);
        super.onPreExecute();
    }
    
    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetTripPassengersSoapTask");
        SoapResult result = null;
        if (!NetworkUtils.isConnected(activity)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetTripPassengers");
            SoapClient.addParameter(request, "tripId", tripId, Integer.class);
            result = SoapClient.invoke(request);
            // Only one retry is made; a second "$" reply reaches onPostExecute and shows the
            // session-expired message.
            if ((result != null) && (result.value != null) && result.value.toString().startsWith("$")) {
            	if (MainActivity.runSyncCheck(true))
            		result = SoapClient.invoke(request);
            	else
            		result = new SoapResult(AppUtils.sessionExpiredMessage);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
    	// Progress is hidden before any branch, so every outcome clears it.
    	activity.hideProgress();
        if (result.value == null) {
        	activity.showError(result.errorMessage);
        } else {
        	if (result.value.toString().startsWith("$")) {
            	activity.showError(AppUtils.sessionExpiredMessage);
        	} else if (result.value.toString().startsWith("#")) {
        		activity.showError("\u062a\u0627 \u0627\u06cc\u0646 \u0644\u062d\u0638\u0647 \u0647\u06cc\u0686 \u0641\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0646\u0645\u0648\u062f\u0647 \u0627\u0633\u062a");
        	} else {
	        	String json = "";
	    		// Same decode chain as trip replies: Base64, then gunzip, then URL
	    		// decoding, then parsing.
	    		byte[] gzipped = android.util.Base64.decode(result.value.toString(), android.util.Base64.DEFAULT);
	    		try {
					json = AppUtils.gzipDecompress(gzipped);
				} catch (IOException e) {
					e.printStackTrace();
					// A decompression failure shows an empty error, and the return skips parsing.
					activity.showError("");
					return;
				}
	    		List<Passenger> passengers = Passenger.parseList(URLDecoder.decode(json));
				activity.setPassengers(passengers);
        	}
        }
    }
}
