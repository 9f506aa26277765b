/*
 * Holds one SOAP call outcome: a non-null value on success, otherwise a null value with an error
 * message.
 */
package com.renravo.soap;

public class SoapResult
{
	public Object value;
	public String errorMessage;

	public SoapResult() {
		this.value = null;
		this.errorMessage = null;
	}
	
	public SoapResult(String errorMessage) {
		this.value = null;
		this.errorMessage = errorMessage;
	}
}
