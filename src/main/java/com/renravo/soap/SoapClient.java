package com.renravo.soap;

import android.content.Context;

import com.renravo.Tools.AppUtils;
import com.renravo.Tools.PreferenceHelper;

import org.b.a.g;
import org.b.a.h;
import org.b.a.j;
import org.b.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapClient
{

	private static String NAMESPACE = "http://tempuri.org/";
	private static String endpointUrl;
	private static String cookie = "";
	public static boolean useCustomEndpoint = false;

	public static void setEndpoint(final Context context, final String server)
	{
		String serverName = (server == null) ? PreferenceHelper.readString(context, PreferenceHelper.PreferenceKeys.serverNameKey,
				AppUtils.serverAddress) : server;
		endpointUrl = "http://" + serverName + "/WSAndroid.asmx";
	}
	
	public static String getEndpoint()
	{
		return endpointUrl;
	}

	private static String qualifyName(final String namespace)
	{
		return NAMESPACE + namespace;
	}

	public static void addParameter(final h request, final String parameterName,
										   final Object parameterValue, final Object metadata)
	{
		final g parameter = new g();
		parameter.a(parameterName);
		parameter.b(parameterValue);
        parameter.a(metadata);
		request.a(parameter);
	}

	private static j buildEnvelope(final h request)
	{
		j result = new j(110);
		result.p = true;
		result.a(request);
		return result;
	}

	
	
	public static h createRequest(final String methodName)
	{
		return new h(NAMESPACE, methodName);
	}

	
	public static SoapResult invoke(final h request)
	{
		SoapResult result = new SoapResult();
		final j envelope = buildEnvelope(request);
		org.b.b.a_2 androidHttpTransport;
		
		if(!useCustomEndpoint)
			endpointUrl = "http://www.travel-api.example/WSAndroid.asmx";
		
		androidHttpTransport = new org.b.b.a_2(endpointUrl, 60000);
		try
		{
			List<a_2> headers = new ArrayList<a_2>();
			headers.add(new a_2("cookie", cookie));
			List<a_2> responseHeaders = androidHttpTransport.a(
					qualifyName(request.b()), envelope, headers);
			// keep the session cookie returned by the server
			if(responseHeaders != null)
			{
				for(a_2 header : responseHeaders)
				{
					String hName = header.a();
					if(hName != null && hName.toLowerCase().contains("cookie"))
					{
						cookie = header.b();
						break;
					}
				}
			}
			Object response = envelope.a();
			result.value = response;
		}
		catch (org.b.c ex)
		{
			ex.printStackTrace();
			result.errorMessage = ex.toString();
		}
		catch (IOException e)
		{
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
