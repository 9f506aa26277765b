/*
 * Builds and sends .NET-style SOAP 1.1 requests for the task classes and wraps every outcome in a
 * SoapResult. Callers create a request with createRequest, add parameters with addParameter, and
 * then call invoke. invoke wraps the request in an envelope, posts it with a 60-second timeout,
 * and returns the response or an error message. The endpoint and a session cookie are static state
 * shared by all calls, and the cookie taken from each response is sent with the next request.
 */
package com.renravo.soap;

import android.content.Context;

import com.renravo.Tools.AppUtils;
import com.renravo.Tools.PreferenceHelper;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapClient
{

	private static String NAMESPACE = "http://tempuri.org/";
	private static String endpointUrl;
	/**
	 * Starts empty, so the first request sends an empty cookie header; it is replaced by the first
	 * matching response header of each successful call.
	 */
	private static String cookie = "";
	public static boolean useCustomEndpoint = false;

	public static void setEndpoint(final Context context, final String server)
	{
		// A null server falls back to the stored server-name preference, which defaults to
		// AppUtils.serverAddress.
		String serverName = (server == null) ? PreferenceHelper.readString(context, PreferenceHelper.PreferenceKeys.serverNameKey,
				AppUtils.serverAddress) : server;
		endpointUrl = "http://" + serverName + "/WSAndroid.asmx";
	}
	
	public static String getEndpoint()
	{
		return endpointUrl;
	}

	private static String qualifyName(final String methodName)
	{
		return NAMESPACE + methodName;
	}

	public static void addParameter(final SoapObject request, final String parameterName,
										   final Object parameterValue, final Object type)
	{
		final PropertyInfo parameter = new PropertyInfo();
		parameter.setName(parameterName);
		parameter.setValue(parameterValue);
        parameter.setType(type);
		request.addProperty(parameter);
	}

	private static SoapSerializationEnvelope buildEnvelope(final SoapObject request)
	{
		SoapSerializationEnvelope result = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		result.dotNet = true;
		result.setOutputSoapObject(request);
		return result;
	}

	
	
	public static SoapObject createRequest(final String methodName)
	{
		return new SoapObject(NAMESPACE, methodName);
	}

	
	public static SoapResult invoke(final SoapObject request)
	{
		SoapResult result = new SoapResult();
		final SoapSerializationEnvelope envelope = buildEnvelope(request);
		org.ksoap2.transport.HttpTransportSE androidHttpTransport;
		
		// Unless useCustomEndpoint is true, any URL set by setEndpoint is replaced here with the
		// fixed service address before every call.
		if(!useCustomEndpoint)
			endpointUrl = "https://www.travel-api.example/WSAndroid.asmx";
		
		androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(endpointUrl, 60000);
		try
		{
			List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
			headers.add(new HeaderProperty("cookie", cookie));
			List<HeaderProperty> responseHeaders = androidHttpTransport.call(
					qualifyName(request.getName()), envelope, headers);
			// keep the session cookie returned by the server
			if(responseHeaders != null)
			{
				for(HeaderProperty header : responseHeaders)
				{
					String hName = header.getKey();
					// Header names are matched case-insensitively and by substring, so a header
					// such as Set-Cookie is picked up; only the first match is kept.
					if(hName != null && hName.toLowerCase().contains("cookie"))
					{
						cookie = header.getValue();
						break;
					}
				}
			}
			result.value = envelope.getResponse();
		}
		catch (org.ksoap2.SoapFault ex)
		{
			ex.printStackTrace();
			result.errorMessage = ex.toString();
		}
		catch (IOException e)
		{
			// An IOException returns early, so its message is the only error that does not get the
			// prefix added below.
			e.printStackTrace();
			result.errorMessage = "اتصال به سرور برقرار نمی باشد";
			return result;
		}
		catch (Exception e)
		{
			result.errorMessage = e.toString();
		}
		if(result.errorMessage != null)
			result.errorMessage = "خطا: لطفا مجددا تلاش کنید" + result.errorMessage;
		return result;
	}

}
