/*
 * Fetches alerts from the GetAlerts SOAP operation off the UI thread and hands them to an
 * AlertsFragment. onPreExecute shows the fragment's progress with this task. sendRequest builds
 * and sends the call on the background thread. handleResult then hides the progress and either
 * reports an error or passes the decoded AlertList to setAlerts. A reply starting with "$"
 * triggers one session check and, if that passes, one resend of the same request.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.AlertsFragment;
import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.model.AlertList;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;

import android.util.Base64;
import org.ksoap2.serialization.SoapObject;

public class GetAlertsTask extends AsyncTask<Void, Void, SoapResult>
{
	/**
	 * Filter values sent as request parameters. When fromDateTime is null, an empty string is sent
	 * in its place.
	 */
	boolean onlyUnread;
	Calendar fromDateTime;
	long fromId;
	
	// listener
	AlertsFragment listener;
	
	public static GetAlertsTask start(boolean onlyUnread, Calendar fromDateTime, long fromId, AlertsFragment listener)
	{
		// execute runs onPreExecute on the calling thread, so start must be called from the UI
		// thread where the fragment can be touched.
		return (GetAlertsTask)new GetAlertsTask(onlyUnread, fromDateTime, fromId, listener).execute();
	}
	
	public GetAlertsTask(boolean onlyUnread, Calendar fromDateTime, long fromId, AlertsFragment listener)
	{
		this.onlyUnread = onlyUnread;
		this.fromDateTime = fromDateTime;
		this.fromId = fromId;
		
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		listener.showProgress(this);
		
		super.onPreExecute();
	}
  
    @Override
    protected SoapResult doInBackground(Void... args) {
    	return sendRequest(args);
    }

    protected SoapResult sendRequest(Void... args) {
		
		Thread.currentThread().setName("RequestGetAlertsSoapTask");
		
		SoapResult result = null;
		
		if (!NetworkUtils.isConnected(MainActivity.instance))
		{
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		}
		else
		{
			SoapObject request = SoapClient.createRequest("GetAlerts");
			String dateTimeStr = (fromDateTime != null) ? DateConverter.format(fromDateTime) : "";
			
			SoapClient.addParameter(request, "onlyUnread", onlyUnread, boolean.class);
			SoapClient.addParameter(request, "fromDateTimeStr", dateTimeStr, String.class);
			SoapClient.addParameter(request, "fromID", fromId, long.class);
			
			result = SoapClient.invoke(request);
			
			// Only one resync is attempted. The resent reply is not checked again, so a second "$"
			// reaches handleResult, which shows the session-expired message.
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
    	
    	// Branches are tested in order: null value, then "$", then "#". Any other non-null value
    	// is treated as Base64 data.
    	if (result.value == null) {
			// Some kind of error occurred
			listener.showError(result.errorMessage);
		} else if (result.value.toString().startsWith("$")) {
			// session-expired, should run runSync
			listener.showError(AppUtils.sessionExpiredMessage);
		} else if (result.value.toString().startsWith("#")) {
			// No alert received yet
			listener.showError("هیچ پیام جدیدی دریافت نشده است");
		} else {
			// Some alerts returned
			byte[] compressedAlertList = Base64.decode(result.value.toString(), Base64.DEFAULT);
			String jsonAlertList = null;
			
			try {
				// The reply text goes through Base64 and then gzip decompression. If decompression
				// fails, an empty error is shown and setAlerts is skipped.
				jsonAlertList = AppUtils.gzipDecompress(compressedAlertList);
			} catch (IOException e) {
				e.printStackTrace();
				listener.showError("");
				return;
			}
			
			// The decompressed text is URL-decoded before AlertList parses it.
			AlertList alertList = AlertList.parseAlerts(URLDecoder.decode(jsonAlertList));
			listener.setAlerts(alertList);
		}
    }    
}
