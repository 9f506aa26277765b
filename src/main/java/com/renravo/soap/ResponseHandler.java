/*
 * Callback contract that receives a SoapResult together with a message string.
 */
package com.renravo.soap;

public interface ResponseHandler {
	public void onResponse(SoapResult result, String message);
}
