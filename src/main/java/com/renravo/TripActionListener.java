package com.renravo;

import android.content.Context;
import android.os.AsyncTask;

import com.renravo.model.TripList;

/**
 * Callbacks a host implements to receive trip selection, status and loading events.
 */
public interface TripActionListener {
	public Context getHostContext();
	public void onTripSelected(long tripID);
	public void onTripStatusChanged(long tripID, String sourceActivity);
	public void onTripsLoaded(TripList tripList);

	public void onTaskStarted(AsyncTask task);
}
