/*
 * Loads car type names from the GetAllCarTypesList SOAP operation and hands them to a
 * ProfileFragment through addCarTypes. The static running flag is shared by all instances and lets
 * only one request be in flight. start returns null while the flag is set, and sendRequest clears
 * it at the end of the background work. Replies that are null or start with "#" are dropped
 * without any message, and so is a payload that fails to decompress.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import android.util.Base64;
import org.ksoap2.serialization.SoapObject;
import org.json.JSONArray;
import org.json.JSONException;

public class GetCarTypesListTask extends AsyncTask<Void, Void, SoapResult>
{
	static boolean running = false;
	
	/**
	 * Stored on the task but not sent with the request.
	 */
	int requestCount;
	
	ProfileFragment listener;
	
	public static GetCarTypesListTask start(int requestCount, ProfileFragment listener)
	{
		if (running)
			return null;
		
		// Set on the calling thread before execute. sendRequest clears it on every path, online or
		// not.
		running = true;
		
		return (GetCarTypesListTask)new GetCarTypesListTask(requestCount, listener).execute();
	}
	
	public GetCarTypesListTask(int requestCount, ProfileFragment listener)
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
		
		Thread.currentThread().setName("RequestGetCarTypesListSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("GetAllCarTypesList");
			
			// NO OTHER PARAMETER IS NEEDED
			
			result = SoapClient.invoke(request);
		}
		
		running = false;
		
		return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result)
    {
    	if (result.value != null) {
			if (!(result.value.toString().startsWith("#")))
			{
				byte[] compressedCarTypeList = Base64.decode(result.value.toString(), Base64.DEFAULT);
				String jsonList = null;
				
				try {
					jsonList = AppUtils.gzipDecompress(compressedCarTypeList);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				
				// handleResult URL-decodes the text once here, and parseContent decodes it again
				// before parsing.
				List<String> carTypeList = parseContent(URLDecoder.decode(jsonList));
				listener.addCarTypes(carTypeList);
			}
    	}
    }
    
    /**
     * Turns the decompressed text into strings: it is URL-decoded as UTF-8, parsed as a JSON
     * array, and each element is cast to String. On a decoding or JSON error the exception is
     * printed and the items collected so far are returned, which may be an empty list.
     */
    private List<String> parseContent(String jsonStr)
    {
		List<String> list = new ArrayList<String>();
		
		try {
			String decoded = URLDecoder.decode(jsonStr, "UTF-8");
			
			JSONArray itemsJsonArray = new JSONArray(decoded);
			
			for (int i = 0; i < itemsJsonArray.length(); i++)
			{
				list.add((String)itemsJsonArray.get(i));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
    }
}
