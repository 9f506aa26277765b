package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.MyTripsFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.MyTripList;

import java.io.IOException;
import java.net.URLDecoder;

import android.util.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * Fetches the trip list for MyTripsFragment. The request has no parameters, and a "$"
 * session-expired reply triggers one retry after a sync.
 */
public class GetMyTripsTask extends AsyncTask<Void, Void, SoapResult>
{
	// listener
	MyTripsFragment listener;
	
	public static GetMyTripsTask start(MyTripsFragment listener)
	{
		return (GetMyTripsTask)new GetMyTripsTask(listener).execute();
	}
	
	public GetMyTripsTask(MyTripsFragment listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		// The fragment receives the task before it starts. handleResult calls hideProgress first
		// when the reply arrives.
		listener.showProgress(this);
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRequest(args);
    }

    protected SoapResult sendRequest(Void... args) {
		
		Thread.currentThread().setName("RequestGetMyTripsSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("GetMyTrips");
			
			// no other parameter is needed
			
			result = SoapClient.invoke(request);
			
			// "$" means the session expired. The request is retried once after a successful sync,
			// and otherwise replaced by the expired message.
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
    	listener.hideProgress();
    	
    	// Here "#" means no trip has been registered yet, shown as a fixed message rather than an
    	// error text.
    	if (result.value == null) {
			// Some kind of error occurred
			listener.showError(result.errorMessage);
		} else if (result.value.toString().startsWith("$")) {
			// session-expired, should run runSync
			listener.showError(AppUtils.sessionExpiredMessage);
		} else if (result.value.toString().startsWith("#")) {
			// No trip registered yet
			listener.showError("تا کنون درخواست سفری ثبت نکرده اید");
		} else {
			// trips returned successfully
			byte[] compressedTripList = Base64.decode(result.value.toString(), Base64.DEFAULT);
			String jsonTripList = null;
			
			try {
				// The reply goes through Base64 and then gzip decompression. If decompression
				// fails, an empty error is shown and the trip data is left as it was.
				jsonTripList = AppUtils.gzipDecompress(compressedTripList);
			} catch (IOException e) {
				e.printStackTrace();
				listener.showError("");
				return;
			}
			
			// Uses the default-charset URL decode before MyTripList.fromJson.
			MyTripList tripList = MyTripList.fromJson(URLDecoder.decode(jsonTripList));
			listener.setTripData(tripList);
		}
    }    
}
