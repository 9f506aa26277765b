/*
 * Sends an AcceptPassenger SOAP call for one passenger id off the UI thread and reports the
 * outcome to a PassengerInfoActivity. onPreExecute shows progress, doInBackground runs
 * sendRequest, and onPostExecute hands the SoapResult to handleResult, which hides progress and
 * then shows either an error or the accept confirmation. A reply starting with "$" means the
 * session failed, a reply starting with "#" carries an encoded error text, and any other value is
 * success.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.PassengerInfoActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;

import org.ksoap2.serialization.SoapObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AcceptPassengerTask extends AsyncTask<Void,Void,SoapResult>
{
	PassengerInfoActivity activity;
	long passengerId;

	public static AcceptPassengerTask start(long passengerId, PassengerInfoActivity activity)
	{
		return (AcceptPassengerTask) new AcceptPassengerTask(passengerId, activity).execute();
	}

	public AcceptPassengerTask(long passengerId, PassengerInfoActivity activity)
	{
		this.passengerId = passengerId;
		this.activity = activity;
	}
	
	protected void onPreExecute()
	{
		activity.showProgress(this);
		super.onPreExecute();
	}
	
	protected SoapResult doInBackground(Void... args)
	{
		return sendRequest(args);
	}
	
	protected void onPostExecute(SoapResult result)
	{
		handleResult(result);
	}

	
	protected SoapResult sendRequest(Void... args)
	{
		Thread.currentThread().setName("AcceptPassengerSoapTask");
		SoapResult result;
		// When offline, the result carries only the fixed message, so its value stays null and
		// handleResult shows that message as an error.
		if(!NetworkUtils.isConnected(activity))
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		else {
			SoapObject request = SoapClient.createRequest("AcceptPassenger");
			SoapClient.addParameter(request, "passengerId", passengerId, long.class);
			result =  SoapClient.invoke(request);
			
			// A "$" reply gets one retry: if MainActivity.runSyncCheck(false) returns true, the
			// same request object is invoked again; otherwise the session-expired message replaces
			// the result.
			if(result != null && result.value != null && result.value.toString().startsWith("$")) {
				if(MainActivity.runSyncCheck(false))
					result =  SoapClient.invoke(request);
				else
					result = new SoapResult(AppUtils.sessionExpiredMessage);
			}
		}
		return result;
	}

	protected void handleResult(SoapResult result)
	{
		activity.hideProgress();
		if(result.value == null)
			activity.showError(result.errorMessage);
		else if(result.value.toString().startsWith("$"))
			activity.showError(AppUtils.sessionExpiredMessage);
		else if(result.value.toString().startsWith("#"))
		{
			String msg = result.value.toString().substring(1);
			try
			{
				msg = URLDecoder.decode(msg, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			activity.showError(msg);
		}
		else
			activity.showAcceptConfirmation();
	}
}
