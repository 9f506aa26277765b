/*
 * Performs a CheckLogin SOAP call with device credentials, either in the background through start
 * or on the calling thread through tryLogin. start uses a static running flag so only one
 * background login runs, and onPostExecute clears it in finally. A reply not starting with "#" is
 * parsed as a UserProfile, given the password that was sent, and passed to onLoggedIn; failures go
 * to handleServerError.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.NetworkUtils;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginBackgroundTask  extends AsyncTask<Void, Void, SoapResult> {
	MainActivity activity;
	DeviceInfo credentials;
	UserProfile userInfo;
	boolean remember = true;	
	static volatile boolean running = false;
	
	public LoginBackgroundTask(DeviceInfo credentials, MainActivity activity, boolean remember) {
		this.credentials = credentials;
		this.activity = activity;
		this.remember = remember;
	}

	static public LoginBackgroundTask start(DeviceInfo credentials, MainActivity activity, boolean remember) {
		LoginBackgroundTask task = null;
		if (!running) {
			running  = true;
			task = (LoginBackgroundTask) new LoginBackgroundTask(credentials, activity, remember).execute();
		}
		return task;
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Makes the SOAP call on the calling thread. It returns true only when a non-"#" reply was
     * parsed, and it passes false as onLoggedIn's second argument, where onPostExecute passes
     * true. Offline or error replies just return false with no callback.
     */
    static public boolean tryLogin(DeviceInfo credentials, MainActivity activity, boolean remember) {
    	boolean result = false;
	    SoapResult res = checkLogin(credentials, activity);
	    if (res.value != null) {
		    	if (!res.value.toString().startsWith("#")) {
	    			UserProfile userInfo = UserProfile.fromJson(res.value.toString());
	            	userInfo.password = credentials.password;
	            	result = true;
	            	activity.onLoggedIn(userInfo, false, remember);
	        } 
	    } 
	    return result;
    }
    
    static private SoapResult checkLogin(DeviceInfo credentials, MainActivity activity) {
		SoapResult result = null;
		if (!NetworkUtils.isConnected(activity)) {
			result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
		} else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("CheckLogin");
            String json = credentials.toJson();
            try {
            	// The credentials JSON is URL-encoded as UTF-8 before sending; if encoding throws,
            	// the unencoded JSON is sent.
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
    public SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("LoginBackgroundSoapTask");
        return checkLogin(credentials, activity);
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        try {
        	 	if (result.value == null) {
                	activity.handleServerError(result.errorMessage);
                } else {
                	if (!result.value.toString().startsWith("#")) {
		            	userInfo = UserProfile.fromJson(result.value.toString());
		            	userInfo.password = credentials.password;
		            	activity.onLoggedIn(userInfo, true, remember);
                	} else {
                		// Passes the literal "#" rather than the text that follows the marker in
                		// the reply.
                		activity.handleServerError("#");
                	}
                }
        }
        finally {
    			// Cleared in finally even if parsing or the activity throws; otherwise start would
    			// refuse every later login.
    			running  = false;
        }
    }
}
