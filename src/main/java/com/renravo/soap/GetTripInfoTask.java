/*
 * Loads one trip by id from the SOAP service and reports to a TripActionListener. onTaskStarted
 * runs before the request, and onTripLoadFinished runs before any outcome callback. The first
 * character of the reply decides the outcome: "$" means session expired, "#" gives a fixed failure
 * message, and anything else is a Base64 gzip payload decoded into a TripList.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.TripActionListener;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.TripList;

import java.io.IOException;
import java.net.URLDecoder;

public class GetTripInfoTask extends AsyncTask<Void, Void, SoapResult> {
	long tripId;
	TripActionListener tripView;
	

	static public GetTripInfoTask start(long tripId, TripActionListener tripView) {
		return (GetTripInfoTask) new GetTripInfoTask(tripId, tripView).execute();
	}
	
	public GetTripInfoTask(long tripId, TripActionListener tripView) {
		this.tripId = tripId;
		this.tripView = tripView;
	}

    @Override
	protected void onPreExecute() {
    	tripView.onTaskStarted(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetTripInfoSoapTask");
        SoapResult result = null;
        // Connectivity is checked against the listener's host context; when offline, a
        // message-only result goes to the failure path.
        if (!NetworkUtils.isConnected(tripView.getHostContext())) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetTrip");
            SoapClient.addParameter(request, "tripId", tripId, Integer.class);
            result = SoapClient.invoke(request);
        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
    	// Called before any outcome is checked, so the load is reported finished even on failure.
    	tripView.onTripLoadFinished(tripId);
        if (result.value == null) {
        	tripView.onTripLoadFailed(tripId, result.errorMessage);
        } else {
        	// The markers are tested on the raw reply string, before any decoding.
        	if (result.value.toString().startsWith("$")) {
            	tripView.onTripLoadFailed(tripId, AppUtils.sessionExpiredMessage);
        	} else if (result.value.toString().startsWith("#")) {
        		tripView.onTripLoadFailed(tripId, "\u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u062d\u0630\u0641 \u0634\u062f\u0647 \u0627\u0633\u062a");
        	} else {
	        	String json = "";
	    		// The payload goes through Base64 to bytes, then gzip decompression, then
	    		// URL decoding, and only then JSON parsing.
	    		byte[] gzipped = android.util.Base64.decode(result.value.toString(), android.util.Base64.DEFAULT);
	    		try {
					json = AppUtils.gzipDecompress(gzipped);
				} catch (IOException e) {
					e.printStackTrace();
					// A decompression failure is reported with an empty message, and the return
					// skips parsing.
					tripView.onTripLoadFailed(tripId, "");
					return;
				}
	        	// URLDecoder.decode without a charset argument uses the platform default encoding.
	        	TripList trips = TripList.fromJson(URLDecoder.decode(json));
	        	tripView.onTripsLoaded(trips);
        	}
        }
    }
}
