/*
 * Sends the user's profile as URL-encoded JSON to the UpdateUserInfo SOAP method in the background
 * and reports to a ProfileFragment. Progress is shown before the call and hidden when it ends.
 * Errors go to showRegisterError, and on success the same UserProfile is passed to
 * handleRegisterResult with true. Connectivity is checked against MainActivity.instance rather
 * than against the fragment.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.account.UserProfile;

import org.ksoap2.serialization.SoapObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UpdateUserInfoTask extends AsyncTask<Void,Void,SoapResult>
{
	ProfileFragment callback;
	UserProfile userInfo;

	public static UpdateUserInfoTask start(UserProfile userInfo, ProfileFragment callback)
	{
		return (UpdateUserInfoTask) new UpdateUserInfoTask(userInfo, callback).execute();
	}

	public UpdateUserInfoTask(UserProfile userInfo, ProfileFragment callback)
	{
		this.userInfo = userInfo;
		this.callback = callback;
	}
	
	protected void onPreExecute()
	{
		callback.showRegisterProgress(this);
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
		Thread.currentThread().setName("UpdateUserInfoSoapTask");

		SoapResult result;
		// When offline, the result has a null value, so handleResult shows this fixed message as
		// an error.
		if(!NetworkUtils.isConnected(MainActivity.instance))
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		else {
			SoapObject request = SoapClient.createRequest("UpdateUserInfo");
			{
				String userInfoStr = userInfo.toJson();
	            
	            try
	            {
	            	// If UTF-8 encoding throws, the JSON is sent unencoded.
	            	userInfoStr = URLEncoder.encode(userInfoStr, "UTF-8");
	            }
	            catch (UnsupportedEncodingException e)
	            {
	            	e.printStackTrace();
	            }
				
				
				SoapClient.addParameter(request, "userInfoJsonStr", userInfoStr, String.class);
			}

			result =  SoapClient.invoke(request);
			
			// A "$" reply triggers at most one resend of the same request, and only when
			// MainActivity.runSyncCheck(false) returns true; otherwise the session-expired message
			// is returned.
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
		callback.hideRegisterProgress();
		// The checks run in order: a null value, then a "$" session failure, then a "#" server
		// message that is decoded after dropping the marker, and otherwise success.
		if(result.value == null)
			callback.showRegisterError(result.errorMessage);
		else if(result.value.toString().startsWith("$"))
			callback.showRegisterError(AppUtils.sessionExpiredMessage);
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
			callback.showRegisterError(msg);
		}
		else
		{
			callback.handleRegisterResult(userInfo, true);
		}
	}
	
}
