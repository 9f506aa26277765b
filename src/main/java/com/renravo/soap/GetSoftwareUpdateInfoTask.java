/*
 * Asks the SOAP service for the latest version's download info and parses it into an UpdateInfo
 * for the listener. The start and finish handlers get null and an empty string and serve only as
 * signals. The error handler gets the service's error message. The reply is a semicolon-separated
 * string of version code, version name, size and id.
 */
package com.renravo.soap;

import android.content.Context;
import android.os.AsyncTask;

import com.renravo.Tools.NetworkUtils;
import com.renravo.model.UpdateInfo;

public class GetSoftwareUpdateInfoTask extends AsyncTask<Void, Void, SoapResult> {
	Context context;
	ResultCallback infoListener = null;
	ResponseHandler errorCallback = null;
	ResponseHandler startCallback = null;
	ResponseHandler finishCallback = null;
	private boolean pendingStart = false;
	
	public GetSoftwareUpdateInfoTask(Context context, ResultCallback infoListener, ResponseHandler errorCallback, ResponseHandler startCallback, ResponseHandler finishCallback) {
		this.context = context;
		this.infoListener = infoListener;
		this.errorCallback = errorCallback;
		this.startCallback = startCallback;
		this.finishCallback = finishCallback;
	}

	static public GetSoftwareUpdateInfoTask start(Context context, ResultCallback infoListener, ResponseHandler errorCallback, ResponseHandler startCallback, ResponseHandler finishCallback) {
		return (GetSoftwareUpdateInfoTask) new GetSoftwareUpdateInfoTask(context, infoListener, errorCallback, startCallback, finishCallback).execute();
	}
	
    @Override
   protected void onPreExecute() {
    	if (startCallback != null) {
    		// Only a signal that the request is starting; no data is passed.
    		startCallback.onResponse(null, "");
    	} else {
    		pendingStart = true;
    	}
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetSoftwareUpdateInfoApiTask");
        SoapResult result = null;
        if (!NetworkUtils.isConnected(context)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetLatestVersionDownloadInfo");
            result = SoapClient.invoke(request);
        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        // The finish handler runs first, before success or failure is known.
        if (finishCallback != null) {
        	finishCallback.onResponse(null, "");
        }

        if (result.value == null) {
        	if (errorCallback != null) {
        		errorCallback.onResponse(null, result.errorMessage);
        	}
        } else {
        	String res = result.value.toString();
        	// Example: "42;1.2;1048576;7" gives vcode 42, vname "1.2", size 1048576 and id 7; any
        	// tokens after index 3 are ignored.
        	String[] tokens = res.split(";");
        	// A missing or non-numeric field throws inside this block and is caught here, so
        	// neither the listener nor the error handler is called.
        	try {
        		int vcode = Integer.parseInt(tokens[0]);
        		String vname = tokens[1];
        		long size = Long.parseLong(tokens[2]);
        		int id = Integer.parseInt(tokens[3]);
        		UpdateInfo updateInfo = new UpdateInfo(vcode, vname, size, id);
        		if (infoListener != null) {
        			infoListener.onResult(updateInfo);
        		}
        	}
        	catch (Exception ex) {
        		
        	}
        }
    }
}
