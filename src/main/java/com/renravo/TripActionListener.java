package com.renravo;

import android.content.Context;
import android.os.AsyncTask;

import com.renravo.model.TripList;

/**
 * Callbacks a host implements to follow the loading of one trip: its start, its end, a failure
 * message or the loaded trips.
 */
public interface TripActionListener {
	public Context getHostContext();
	public void onTripLoadFinished(long tripId);
	public void onTripLoadFailed(long tripId, String message);
	public void onTripsLoaded(TripList tripList);

	public void onTaskStarted(AsyncTask task);
}
