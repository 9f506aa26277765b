/*
 * Shows the user's booked trips, fetched by GetMyTripsTask and handed back through setTripData,
 * and lets the user view a trip or mark it done from a context menu. The fragment also acts as the
 * TripActionListener for GetTripInfoTask. onTaskStarted and onTripLoadFinished show and dismiss
 * the wait dialog, onTripsLoaded opens TripInfoActivity with the first result, and
 * onTripLoadFailed shows an error. selectedTrip is set when a menu item is chosen or a pending
 * trip is matched. The later callbacks, the done flow and onActivityResult all read and update it.
 * passengerHandler applies pushed accept and reject events to the loaded list, and the static
 * instance and pendingTripId let other code reach the fragment.
 */
package com.renravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.BaseFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.adapter.MyTripsAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.MyTrip;
import com.renravo.model.MyTripList;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.soap.ActionTask;
import com.renravo.soap.GetMyTripsTask;
import com.renravo.soap.GetTripInfoTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

public class MyTripsFragment extends BaseFragment implements TripActionListener {

	/**
	 * Set in onCreateView. The handler, reload and several dialogs go through this static
	 * reference rather than through this.
	 */
	public static MyTripsFragment instance = null;
	/**
	 * A value of -1 means no trip is waiting. Any other value is a tripId that
	 * setTripData opens once the list has loaded.
	 */
	public static long pendingTripId = -1;
	
	View rootView;
	ListView tripList;
	SwipeRefreshLayout refreshLayout;

	MyTripsAdapter adapter;
    
    /**
     * Stays null until the first setTripData. passengerHandler and the context menu both index
     * into its trips list.
     */
    MyTripList tripData = null;
    /**
     * Shared state across calls. Whatever trip it holds when TripInfoActivity returns receives the
     * rated flag in onActivityResult.
     */
    MyTrip selectedTrip;
    
    public Handler passengerHandler = new Handler() {
		
		@Override
        public void handleMessage(Message msg) {
			
			// A push that arrives before the first list has loaded has nothing to update.
			if (instance != null && msg.obj != null && instance.tripData != null) {
				
				// msg.obj is a Pair of an event name (String) and the trip's tripId
				// (Long).
				Pair pair = (Pair) msg.obj;
				
				for(MyTrip trip : instance.tripData.trips) {
					
					if (trip.tripId == ((Long) pair.second).longValue()) {
						
						if (((String) pair.first).equals("PassengerAccepted")) {
							// Event names other than these two change nothing, but the adapter is
							// still notified.
							trip.confirmed = true;
						}
						else if (((String) pair.first).equals("PassengerRejected")) {
							instance.tripData.trips.remove(trip);
						}
						
						// Uses this fragment's adapter field, which wraps the same trips list that
						// was just changed.
						adapter.notifyDataSetChanged();
						// The break ends the for-each before its iterator advances again. That is
						// what keeps the remove above from throwing
						// ConcurrentModificationException.
						break;
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_my_trips, container, false);

        setHasOptionsMenu(true);
		
        instance = this;
        
		tripList = (ListView) rootView.findViewById(R.id.lstResults);
		
		refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	
				// Only the swipe spinner is turned off here. The reload itself still runs.
				refreshLayout.setRefreshing(false); // disable loading indicator for swipe refresh

				reload();
            }
        });

		reload();
				
		tripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position,
					long id) {

				// Show the context menu of the clicked row
				registerForContextMenu(tripList);
				// Registering only for this call means a long press on a row never opens the menu.
				// A plain click is the only way in.
				tripList.showContextMenuForChild(view);
				unregisterForContextMenu(tripList);
			}
		});

		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    
		if (v.getId() == R.id.lstResults) {
	    	
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			// The index comes from the row's lblPosition text, not from info.position, so that
			// label must hold the trip's index in tripData.trips. Text that isn't a number throws
			// NumberFormatException.
			int position = Integer.valueOf(((TextView)info.targetView.findViewById(R.id.lblPosition)).getText().toString());
			
	    	MyTrip trip = instance.tripData.trips.get(position);
	    	
	    	if (trip.confirmed) {
	    		
	    		menu.setHeaderTitle("تائید شده توسط راننده");
	    		menu.setHeaderIcon(R.drawable.accepted);
	    	}
	    	else {
	    		
	    		menu.setHeaderTitle("هنوز تائید نشده");
	    		menu.setHeaderIcon(R.drawable.passenger_warning);
	    	}

	    	// Item ids 0 and 1 must match the cases in onContextItemSelected.
	    	MenuItem menuItem = menu.add(Menu.NONE, 0, 0, "مشاهده...");

			if (trip.done) {
	    		
				menuItem.setEnabled(true);
	    	}
	    	
	    	menuItem = menu.add(Menu.NONE, 1, 0, "ثبت پایان سفر");

	    	// Ending a trip is allowed only if the trip is confirmed, not done, and inside
	    	// the departure window.
	    	if (!trip.confirmed || trip.done || !AppUtils.isWithinWindow(trip.departureTime)) {
	    		
				menuItem.setEnabled(false);
	    	}
	    }
	    
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int position = Integer.valueOf(((TextView)info.targetView.findViewById(R.id.lblPosition)).getText().toString());
		
		// Set before the switch, so every chosen item, including unknown ids, replaces the
		// previous selection.
		selectedTrip = instance.tripData.trips.get(position);

		switch (item.getItemId()) {
	    
		case 0:

	    	// The trip is looked up by tripId. The result arrives in onTripsLoaded.
	    	GetTripInfoTask.start(selectedTrip.tripId, this);
			return true;

		case 1:

	    	new AlertDialogEx.AlertDialogBuilder(context)
			.setTitle("تائید پایان سفر")
			.setMessage("آیا از تائید انجام و پایان سفر اطمینان دارید؟")
			.setCancelable(false)
			.setNegativeButton("انصراف", null)
			.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
				
				@Override
				public void onClick(AlertDialogEx dialog, int which) {
					
					sendTripDone();
				}
			})
			.create()
			.show();
	    	
			return true;

		default:

			return true;
		}
	}

	private void sendTripDone() {

		// run builds the result, and onSuccess or onError then reacts to it.
		ActionTask.start(context, new ActionTask.TaskAction() {

			@Override
			public ActionTask.Result run() {

				ActionTask.Result result;

				if (!NetworkUtils.isConnected(context)) { 
			    	result = new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");
		    	}
				else {

					org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("PassengerFlagTripAsDone");
					// The request sends selectedTrip.passengerId as a long parameter named
					// passengerId.
					SoapClient.addParameter(request, "passengerId", Long.valueOf(selectedTrip.passengerId), long.class);

					SoapResult queryResult = SoapClient.invoke(request);

					// This result stands unless the reply value starts with "$", in which case it
					// is replaced below.
					result = new ActionTask.Result(queryResult.errorMessage, queryResult.value);
					
					// A value starting with "$" asks for a new login
					if (queryResult != null && queryResult.value != null && queryResult.value.toString().startsWith("$")) {

						// When runSyncCheck(false) returns true, the same request object is sent
						// exactly once more. Otherwise the result carries a fixed message asking
						// the user to log out and back in.
						if (MainActivity.runSyncCheck(false)) {

							queryResult = SoapClient.invoke(request);
							result = new ActionTask.Result(queryResult.errorMessage, queryResult.value);
						}
						else {
							
							queryResult = new SoapResult("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");
							result = new ActionTask.Result(queryResult.errorMessage, queryResult.value);
						}
					}
			    }
			    
			    return result;
		    }
		},
		new ActionTask.SuccessCallback() {

			@Override
			public void onSuccess(ActionTask.Result result) {

				if (context != null) {

					// A reply value of "#" is treated as a server-side failure. Any other value
					// counts as success.
					if (result.data.toString().equals("#")) {

				    	new AlertDialogEx.AlertDialogBuilder(instance.context)
						.setTitle("خطا")
						.setMessage("خطا در ثبت پایان سفر\n\nلطفا کمی بعد مجددا تلاش نمائید.")
						.setCancelable(false)
						.setPositiveButton("تائید", null)
						.create()
						.show();
					}
					else {

						// Marking the trip done disables the end-of-trip item the next time
						// its menu opens.
						selectedTrip.done = true;

				    	new AlertDialogEx.AlertDialogBuilder(context)
						.setTitle("نظر دهی در مورد مسافر")
						.setMessage("می توانید نظر خود را در مورد این سفر و راننده تا 30 روز پس از سفر اعلام نمائید.\n\nهم اکنون نظر میدهید؟")
						.setCancelable(false)
						.setNegativeButton("انصراف", null)
						.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
							
							@Override
							public void onClick(AlertDialogEx dialog, int which) {
								
								// Passes instance as the listener, so onTripsLoaded opens
								// TripInfoActivity with selectedTrip, and the rating comes back
								// through onActivityResult.
								GetTripInfoTask.start(selectedTrip.tripId, instance);
							}
						})
						.create()
						.show();
					}
				}
			}
		},
		new ActionTask.ErrorCallback() {

			@Override
			public void onError(ActionTask.Result result) {

				if (context != null) {

			    	new AlertDialogEx.AlertDialogBuilder(context)
					.setTitle("خطا در ثبت اتمام سفر")
					.setMessage("لطفا پس از وقفه ای کوتاه مجددا تلاش نمائید.")
					.setCancelable(false)
					.setPositiveButton("تائید", null)
					.create()
					.show();
				}
			}
		},
		null, null, "Trip done");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_my_trips_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		
		case R.id.btnRefreshMyTrips:

			reload();
			break;
			
		default:
				
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	public void reload() {
		
		// The list shows nothing until setTripData binds a new adapter. tripData keeps the old
		// list in the meantime.
		tripList.setAdapter(null);

		GetMyTripsTask.start(MyTripsFragment.instance);
	}

	public void showProgress(AsyncTask task) {

		WaitDialog.showWaitDialog(context, task);
	}
	
	public void hideProgress() {
		
		if (context != null) {
			
			WaitDialog.dismissWaitDialog();
		}
	}
	
	public void showError(String error) {

		if (context != null) {
			
			if (error.equals("")) {
				
				// An empty error is replaced by a generic message so the dialog never shows a
				// blank body.
				error = "خطای نا مشخص";
			}
			
	    	if (instance.context != null) {
	    		
	        	new AlertDialogEx.AlertDialogBuilder(instance.context)
				.setTitle("باهمسفر")
				.setMessage(error)
				.setCancelable(false)
				.setPositiveButton("تائید", null)
				.create()
				.show();
	    	}
		}
	}

	public void setTripData(MyTripList tripData) {
		
		// When context is null the data is dropped and pendingTripId stays set. The next
		// successful load then tries to open it again.
		if(context != null) {
			
			this.tripData = tripData;
			bindAdapter();
			
			if (pendingTripId != -1) {
				
				// Example: with pendingTripId 42 and trips 17 and 42, trip 42 becomes selectedTrip
				// and its info task starts. If 42 is absent, nothing opens, but the id is still
				// reset. The loop does not break, so duplicate tripIds each start a task, and the
				// last match remains selected.
				for(MyTrip trip : this.tripData.trips) {
					
					if (trip.tripId == pendingTripId) {
						
						// Only a trip in the list is opened, with its own MyTrip.
						selectedTrip = trip;
						GetTripInfoTask.start(pendingTripId, this);
					}
				}
				
				// Opened once: later reloads do not reopen it.
				pendingTripId = -1;
			}
		}
	}
	
	private void bindAdapter() {
        
        // The adapter wraps tripData.trips itself, so passengerHandler's edits appear after
        // notifyDataSetChanged.
        adapter = new MyTripsAdapter(context, tripData.trips);
		
		tripList.setAdapter(adapter);
	}

	@Override
	public void onTaskStarted(AsyncTask task) {

		WaitDialog.showWaitDialog(context, task);
	}

	@Override
	public void onTripLoadFinished(long tripId) {
		
		if(context != null) {
			
			// Ends the wait dialog shown by onTaskStarted. It is skipped once the fragment has no
			// context.
			WaitDialog.dismissWaitDialog();
		}
	}
	
	@Override
	public void onTripLoadFailed(long tripId, String status) {
		
		if(context != null) {
			
			if (status.equals("")) {
				
				status = "خطای نا مشخص";
			}
			
	    	if (instance.context != null) {
	    		
	        	new AlertDialogEx.AlertDialogBuilder(instance.context)
				.setTitle("خطا")
				.setMessage(status)
				.setCancelable(false)
				.setPositiveButton("تائید", null)
				.create()
				.show();
	    	}
		}
	}
	
	@Override
	public void onTripsLoaded(TripList tripData) {
		
		if(context != null) {
			
			// An empty result means the trip is gone. Otherwise only the first trip is opened.
			if (tripData.trips.size() == 0) {
				
		    	if (instance.context != null) {
		    		
		        	new AlertDialogEx.AlertDialogBuilder(instance.context)
					.setTitle("باهمسفر")
					.setMessage("آگهی مورد نظر دیگر موجود نمی باشد")
					.setCancelable(false)
					.setPositiveButton("تائید", null)
					.create()
					.show();
		    	}		
			}
			else {
				
				TripInfo trip = tripData.trips.get(0);

				Intent i = new Intent(context, TripInfoActivity.class);
				
				Bundle extras = new Bundle();
				extras.putParcelable("trip", trip);
				// Sends the MyTrip chosen from this list alongside the full TripInfo.
				extras.putParcelable("myTrip", selectedTrip);
				extras.putString("caller", instance.getClass().getSimpleName());
				// SHOW mode is sent, where the favorites list sends SHOW_AND_CHECK_FOR_UPDATE.
				// Only the ordinal travels with the intent.
				extras.putInt("taskType", TripInfoActivity.TripViewMode.SHOW.ordinal());
				
				i.putExtras(extras);
				
				// Request code 0 is the case that onActivityResult handles.
				startActivityForResult(i, 0);
			}
		}
	}
	
	@Override
	public Context getHostContext() {
		
		return context;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		case 0:
			
    		// Passenger reviewed and rated driver
			if (resultCode == Activity.RESULT_OK) {
				
				// A RESULT_OK without the extra sets rated to false, overwriting any earlier true.
				selectedTrip.rated = data.getBooleanExtra("RatedByPassenger", false);
			}
			
			break;
		}
    }
}
