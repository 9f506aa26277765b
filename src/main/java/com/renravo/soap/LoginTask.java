/*
 * Checks credentials for ProfileFragment with the CheckLogin SOAP call, showing progress before
 * the call and hiding it first on return. A "#" reply carries a URL-encoded error after the
 * marker, which is decoded and shown. Any other value is user-profile JSON that is passed to
 * onLoginSuccess.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.NetworkUtils;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class LoginTask extends AsyncTask<Void, Void, SoapResult> {
	ProfileFragment view;
	DeviceInfo credentials;
	UserProfile userInfo;
	

	static public LoginTask start(DeviceInfo credentials, ProfileFragment view) {
		return (LoginTask) new LoginTask(credentials, view).execute();
	}
	
	public LoginTask(DeviceInfo credentials, ProfileFragment view) {
		this.credentials = credentials;
		this.view = view;
	}

    @Override
	protected void onPreExecute() {
    	view.showLoginProgress(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("LoginSoapTask");
        SoapResult result = null;
        
        if (!NetworkUtils.isConnected(MainActivity.instance)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("CheckLogin");
            String json = credentials.toJson();
            try {
            	// Same UTF-8 URL encoding as the background login; on failure the raw JSON is
            	// sent.
            	json = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            	ex.printStackTrace();
            }
            SoapClient.addParameter(request, "userInfoJsonStr", json, String.class);
            result = SoapClient.invoke(request);
        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
    	view.hideLoginProgress();
        if (result.value == null) {
        	view.showLoginError(result.errorMessage);
        } else {
        	if (result.value.toString().startsWith("#")) {
        		// Example: "#Bad%20password" drops the marker through substring(1), and decoding
        		// turns it into "Bad password".
        		String error = result.value.toString().substring(1);
        		try {
					error = URLDecoder.decode(error, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        		view.showLoginError(error);
        	} else {
        		userInfo = UserProfile.fromJson(result.value.toString());
        		// The profile's password is set to the one that was sent, whatever the parsed JSON
        		// held.
        		userInfo.password = credentials.password;
        		view.onLoginSuccess(userInfo);
        	}
        }
    }
}
