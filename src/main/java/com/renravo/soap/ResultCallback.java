/*
 * Callback contract that receives one untyped result object.
 */
package com.renravo.soap;

public interface ResultCallback
{
	void onResult(Object object);
}
