/*
 * Submits a new trip to the RegisterTrip SOAP operation and reports the outcome to
 * UpdateTripInfoActivity. onPreExecute shows the saving indicator with this task. sendRegistration
 * turns the NewTripData into URL-encoded JSON and invokes the service in the background.
 * handleResult hides the indicator, then shows either an error dialog or a result dialog built
 * from the returned trip id. A "$" reply triggers one session check and, if that passes, one
 * resend of the same request.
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

import org.ksoap2.serialization.SoapObject;

public class RegisterTripTask extends AsyncTask<Void, Void, SoapResult>
{
	UpdateTripInfoActivity activity;
	
	/**
	 * Kept after the call so a successful reply can be turned into a TripInfo with the new id.
	 */
	NewTripData tripData;
	
	public static RegisterTripTask start(NewTripData tripData, UpdateTripInfoActivity activity)
	{
		return (RegisterTripTask)new RegisterTripTask(tripData, activity).execute();
	}
	
	public RegisterTripTask(NewTripData tripData, UpdateTripInfoActivity activity)
	{
		this.tripData = tripData;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		
		activity.showSaving(this);
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRegistration(args);
    }

    protected SoapResult sendRegistration(Void... args) {
		
		Thread.currentThread().setName("RegisterTripSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(activity))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("RegisterTrip");
			
			// Encode and append the trip info parameter
			String registerTripInfoJsonStr = tripData.toJson();
			// If UTF-8 encoding throws, the exception is printed and the unencoded JSON is sent.
			try {
				registerTripInfoJsonStr = URLEncoder.encode(registerTripInfoJsonStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			SoapClient.addParameter(request, "registerTripInfoJsonStr", registerTripInfoJsonStr, String.class);
			
			result = SoapClient.invoke(request);
			
			// The resent reply is not checked again, so a second "$" is shown as session expired
			// by handleResult.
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
    	activity.hideSaving();
    	
    	// Reply prefixes: a null value is a transport error, "$" means the session expired, "#"
    	// carries URL-encoded failure text, and anything else is the new trip id. The trip id is
    	// parsed as a decimal long, so "1024" gives 1024.
    	if (result.value == null) {
			// Some kind of error occurred
			activity.showErrorDialog(result.errorMessage);
		} else if (result.value.toString().startsWith("$")) {
			activity.showErrorDialog(AppUtils.sessionExpiredMessage);
			// session-expired, should run runSync
		} else if (result.value.toString().startsWith("#")) {
			// Register failed
			String errorMessage = result.value.toString().substring(1);
			try {
				errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			activity.showErrorDialog(errorMessage);
		} else {
			// Register successful
			long tripId = Long.valueOf(result.value.toString());
			// tripData is combined with the parsed id to build the TripInfo for the result dialog.
			TripInfo tripInfo = tripData.toTripInfo(tripId);
			activity.showResultDialog(tripInfo, 1);
		}
    }    
}
