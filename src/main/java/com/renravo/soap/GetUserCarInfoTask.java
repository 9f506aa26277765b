/*
 * Loads the signed-in user's car details for ProfileFragment, with the same one-retry session
 * check as the other tasks but calling runSyncCheck(false). A "#" reply counts as success with an
 * all-empty CarInfo. Any other value is parsed directly as JSON, without the Base64 and gzip steps
 * used for trip data.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.CarInfo;

public class GetUserCarInfoTask extends AsyncTask<Void, Void, SoapResult> {
	ProfileFragment view;
	
	public GetUserCarInfoTask(ProfileFragment view) {
		this.view = view;
	}

	static public GetUserCarInfoTask start(ProfileFragment view) {
		return (GetUserCarInfoTask) new GetUserCarInfoTask(view).execute();
	}
	
    @Override
	protected void onPreExecute() {
    	view.showUpdateProgress(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetUserCarInfoSoapTask");

        SoapResult result = null;
        // Connectivity is checked against the static MainActivity.instance rather than the
        // fragment.
        if (!NetworkUtils.isConnected(MainActivity.instance)) {
        	result = new SoapResult("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
        } else {
            org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("getUserCarInfo");
            result = SoapClient.invoke(request);
            // The same request object is sent again after a successful sync check; a "$" on the
            // retry is handled in onPostExecute.
            if ((result != null) && (result.value != null) && result.value.toString().startsWith("$")) {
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
    	view.hideUpdateProgress();
        if (result.value == null) {
        	view.showCarInfoError(result.errorMessage);
        } else {
        	if (result.value.toString().startsWith("$")) {
        		view.showCarInfoError(AppUtils.sessionExpiredMessage);
        	} else if (result.value.toString().startsWith("#")) {
        		// "#" yields blank car fields through the success callback, not an error.
        		view.onCarInfoUpdated(new CarInfo("", "", "", ""));
        	} else {
        		CarInfo carInfo = CarInfo.fromJson(result.value.toString());
        		view.onCarInfoUpdated(carInfo);
        	}
        }
    }
}
