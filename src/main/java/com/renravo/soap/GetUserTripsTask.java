/*
 * Requests the user's trips from the GetUserTrips SOAP operation and shows them in a
 * TripManagerFragment. onPreExecute opens the fragment's loading dialog with this task, and
 * sendRequest runs the call in the background with the count parameter. handleResult closes the
 * dialog, then shows a message or calls setTripData. A "$" reply triggers one session check and,
 * if that passes, one resend.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.TripManagerFragment;
import com.renravo.model.TripList;

import java.io.IOException;
import java.net.URLDecoder;

import android.util.Base64;
import org.ksoap2.serialization.SoapObject;

public class GetUserTripsTask extends AsyncTask<Void, Void, SoapResult>
{
	/**
	 * Number of trips asked for, sent as the count parameter.
	 */
	int count;
	
	// listener
	TripManagerFragment listener;
	
	public static GetUserTripsTask start(int count, TripManagerFragment listener)
	{
		return (GetUserTripsTask)new GetUserTripsTask(count, listener).execute();
	}
	
	public GetUserTripsTask(int count, TripManagerFragment listener)
	{
		this.count = count;
		
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		listener.showLoadingDialog(this);
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRequest(args);
    }

    protected SoapResult sendRequest(Void... args) {
		
		Thread.currentThread().setName("RequestGetUserTripsSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("GetUserTrips");
			
			// trips' count is needed
			SoapClient.addParameter(request, "count", count, Integer.class);
			
			result = SoapClient.invoke(request);
			
			// The resent reply is not rechecked, so if it also starts with "$", handleResult shows
			// the session-expired message.
			if (result != null && result.value != null && result.value.toString().startsWith("$"))
			{
				// session-expired message was returned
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
        handleResult(result);
    }

    protected void handleResult(SoapResult result)
    {
    	listener.hideLoadingDialog();
    	
    	// Order matters: null value first, then "$", then "#". Only after these is the value
    	// treated as Base64 gzip data.
    	if (result.value == null) {
			// Some kind of error occurred
			listener.showResultMessage(result.errorMessage);
		} else if (result.value.toString().startsWith("$")) {
			// session-expired, should run runSync
			listener.showResultMessage(AppUtils.sessionExpiredMessage);
		} else if (result.value.toString().startsWith("#")) {
			// No trip registered yet
			listener.showResultMessage("هنوز هیچ سفری ثبت نکرده اید");
		} else {
			// trips returned successfully
			byte[] compressedTripList = Base64.decode(result.value.toString(), Base64.DEFAULT);
			String jsonTripList = null;
			
			try {
				// If decompression fails, an empty message is shown and setTripData is not called.
				jsonTripList = AppUtils.gzipDecompress(compressedTripList);
			} catch (IOException e) {
				e.printStackTrace();
				listener.showResultMessage("");
				return;
			}
			
			// The text is URL-decoded before TripList parses it.
			TripList myTripList = TripList.fromJson(URLDecoder.decode(jsonTripList));
			listener.setTripData(myTripList);
		}
    }
}
