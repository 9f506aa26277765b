/*
 * Loads car color names from the GetAllColorsList SOAP operation and passes them to
 * ProfileFragment.addCarColors. A static running flag, shared by all instances, lets only one
 * request run: start returns null while it is set and sets it before execute. The reply text is
 * parsed as it arrives, unlike the car type and city lists.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.ListParser;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GetColorsListTask extends AsyncTask<Void, Void, SoapResult>
{
	static boolean running = false;
	
	/**
	 * Kept on the task but not sent, since GetAllColorsList takes no parameters.
	 */
	int requestCount;
	
	ProfileFragment listener;
	
	public static GetColorsListTask start(int requestCount, ProfileFragment listener)
	{
		if (running)
			return null;
		
		// Set before execute, so a second start call made before the background work finishes gets
		// null.
		running = true;
		
		return (GetColorsListTask)new GetColorsListTask(requestCount, listener).execute();
	}
	
	public GetColorsListTask(int requestCount, ProfileFragment listener)
	{
		this.requestCount = requestCount;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRequest(args);
    }

    protected SoapResult sendRequest(Void... args) {
		
		Thread.currentThread().setName("RequestGetColorsListSoapTask");
		
		SoapResult result = null;
		
		// When offline, a SoapResult built from the message is returned instead of invoking the
		// service.
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("GetAllColorsList");
			
			// NO OTHER PARAMETER IS NEEDED
			
			result = SoapClient.invoke(request);
		}
		
		// Cleared on the background thread on every path, before handleResult runs.
		running = false;
		
		return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result)
    {
    	// This reply skips Base64, gzip and URL decoding and goes straight to ListParser. Null or
    	// "#" replies are ignored.
    	if (result.value != null) {
			if (!(result.value.toString().startsWith("#")))
			{
				List<String> colorsList = ListParser.parse(result.value.toString());
				listener.addCarColors(colorsList);
			}
    	}
    }
}
