/*
 * Posts a SupportMessage to the SendUserMessage SOAP method in the background and tells a
 * ContactActivity how it went. The activity shows a sending state before the call and hides it
 * first thing afterwards. A null value shows the transport error, a "#" prefix shows the server's
 * message, and any other value counts as success. Unlike the other tasks, this one does no "$"
 * session check and no retry.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.ContactActivity;
import com.renravo.Tools.NetworkUtils;
import com.renravo.model.SupportMessage;

import org.ksoap2.serialization.SoapObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SendUserMessageTask extends AsyncTask<Void,Void,SoapResult>
{
	ContactActivity activity;
	SupportMessage message;

	public static SendUserMessageTask start(SupportMessage message, ContactActivity activity)
	{
		return (SendUserMessageTask) new SendUserMessageTask(message, activity).execute();
	}

	public SendUserMessageTask(SupportMessage message, ContactActivity activity)
	{
		this.message = message;
		this.activity = activity;
	}
	
	protected void onPreExecute()
	{
		activity.showSending(this);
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
		Thread.currentThread().setName("SendUserMessageSoapTask");
		SoapResult result;
		if(!NetworkUtils.isConnected(activity))
			result = new SoapResult("اتصال به اینترنت مقدور نمی باشد");
		else {
			SoapObject request = SoapClient.createRequest("SendUserMessage");

			String msgJson = message.toJson();
            try
            {
            	// The JSON is URL-encoded as UTF-8 and sent as a string parameter; if
            	// UnsupportedEncodingException is thrown, the raw JSON is sent instead.
            	msgJson = URLEncoder.encode(msgJson, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            	e.printStackTrace();
            }		
			SoapClient.addParameter(request, "userMessageJsonStr", msgJson, String.class);
			result =  SoapClient.invoke(request);
		}
		return result;
	}
	
	protected void handleResult(SoapResult result) {
		
		activity.hideSending();

		if(result.value == null)
			activity.showError(result.errorMessage);
		else if(result.value.toString().startsWith("#"))
		{
			// Drops the "#" marker and URL-decodes the rest, so "#a%20b" is shown as "a b"; on
			// UnsupportedEncodingException the undecoded text is shown.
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
		{
			activity.showSuccess();
		}
	}
}
