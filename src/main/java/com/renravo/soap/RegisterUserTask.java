/*
 * Sends a UserProfile to the RegisterUser SOAP operation and reports the result to a
 * ProfileFragment. onPreExecute shows the register progress with this task. sendRegistration
 * URL-encodes the profile JSON and invokes the service on the background thread. handleResult
 * hides the progress, then either shows an error or calls handleRegisterResult(null, false).
 * Unlike the trip tasks, a "$" reply is not retried after a session check and goes straight to the
 * error branch.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.ProfileFragment;
import com.renravo.account.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.ksoap2.serialization.SoapObject;

public class RegisterUserTask extends AsyncTask<Void, Void, SoapResult>
{
	ProfileFragment listener;
	
	UserProfile userInfo;
	
	public static RegisterUserTask start(UserProfile userInfo, ProfileFragment listener)
	{
		return (RegisterUserTask)new RegisterUserTask(userInfo, listener).execute();
	}
	
	public RegisterUserTask(UserProfile userInfo, ProfileFragment listener)
	{
		this.userInfo = userInfo;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		listener.showRegisterProgress(this);
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRegistration(args);
    }

    protected SoapResult sendRegistration(Void... args) {
		
		Thread.currentThread().setName("RegisterUserSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("RegisterUser");
			
			// Encode and append the user info parameter
			String registerInfoJsonStr = userInfo.toJson();
			// On an encoding exception the JSON is sent unencoded.
			try {
				registerInfoJsonStr = URLEncoder.encode(registerInfoJsonStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			SoapClient.addParameter(request, "registerInfoJsonStr", registerInfoJsonStr, String.class);	// RegisterUser(...)
			
			result = SoapClient.invoke(request);
		}
		
		return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result)
    {
    	listener.hideRegisterProgress();
    	
    	// Only the prefix matters: "#" carries URL-encoded failure text and "$" a session expiry.
    	// Anything else counts as success, and its content is not read.
    	if (result.value == null) {
			// Some kind of error occurred
			listener.showRegisterError(result.errorMessage);
		} else if (result.value.toString().startsWith("$")) {
			listener.showRegisterError(AppUtils.sessionExpiredMessage);
			// session-expired, should run runSync
		} else if (result.value.toString().startsWith("#")) {
			// Register failed
			String errorMessage = result.value.toString().substring(1);
			try {
				errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			listener.showRegisterError(errorMessage);
		} else {
			// Register successful
			listener.handleRegisterResult(null, false);
		}
    }    
}
