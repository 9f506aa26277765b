/*
 * Loads city names from the GetAllCitiesList SOAP operation and passes them to
 * MainActivity.addItems. A static running flag lets only one request run at a time: start sets it
 * and returns null while it is set. Unlike the other list tasks, the flag is cleared in
 * handleResult's finally block on the UI thread. It therefore stays set until the reply has been
 * processed, whichever branch returns.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.ListParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import android.util.Base64;
import org.ksoap2.serialization.SoapObject;

public class GetCitiesListTask extends AsyncTask<Void, Void, SoapResult>
{
	static boolean running = false;
	
	int requestCount;
	
	MainActivity activity;
	
	public static GetCitiesListTask start(int requestCount, MainActivity activity)
	{
		if (running)
			return null;
		
		running = true;
		
		return (GetCitiesListTask)new GetCitiesListTask(requestCount, activity).execute();
	}
	
	public GetCitiesListTask(int requestCount, MainActivity activity)
	{
		this.requestCount = requestCount;
		this.activity = activity;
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
		
		Thread.currentThread().setName("RequestGetCitiesListSoapTask");
		
		// Connectivity is checked against the stored activity. When offline, a SoapResult carrying
		// the message is returned without calling the service.
		if (!NetworkUtils.isConnected(activity))
			return new SoapResult("اتصال به سرور مقدور نمی باشد");
			
		SoapObject request = SoapClient.createRequest("GetAllCitiesList");
			
		// NO OTHER PARAMETER IS NEEDED
			
		return SoapClient.invoke(request);
    }

    @Override
    protected void onPostExecute(SoapResult result) {
    	handleResult(result);
    }

    protected void handleResult(SoapResult result)
    {
    	try
    	{
	    	if (result.value == null)
	    		return;
	    	
			// Some kind of error occurred
			if (result.value.toString().startsWith("#"))
				return;
	
			byte[] compressedCityList = Base64.decode(result.value.toString(), Base64.DEFAULT);
			String jsonList = null;
			
			try {
				jsonList = AppUtils.gzipDecompress(compressedCityList);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// The decompressed text is URL-decoded and then split into strings by ListParser.
			List<String> cityList = ListParser.parse(URLDecoder.decode(jsonList));
			
			activity.addItems(cityList);
    	}
    	finally
    	{
        	running = false;
    	}
    }
}
