/*
 * Shows the user's alerts in a swipe-to-refresh list. It loads them through GetAlertsTask, using
 * either an unread-only or an all filter that is saved in shared preferences. Results come back
 * through public callbacks such as setAlerts, markRead and the trip listener methods. Tapping a
 * row opens a one-item context menu whose label and action depend on the alert's type:
 * registration and cancellation alerts go to the trip manager, acceptance and deletion alerts
 * fetch the trip and open TripInfoActivity, and all others are only flagged read. Unread totals go
 * into MainActivity's static fields, and its menu is rebuilt.
 */
package com.renravo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.renravo.adapter.AlertsAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.Alert;
import com.renravo.model.AlertList;
import com.renravo.model.NavigationMenuItem;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.soap.ActionTask;
import com.renravo.soap.FlagAlertAsReadTask;
import com.renravo.soap.GetAlertsTask;
import com.renravo.soap.GetTripInfoTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

public class AlertsFragment extends BaseFragment implements TripActionListener {
	/**
	 * Set in onCreateView and cleared in onDestroy. Tasks receive this reference as their
	 * receiver, and onTripLoadFailed checks it for null before showing anything.
	 */
	public static AlertsFragment instance = null;

	View rootView;
	SwipeRefreshLayout swipeRefresh;
	Menu menu;
	ListView listView;
	/**
	 * The last list delivered by setAlerts. It stays null until the first load finishes, so
	 * markRead and updateUnreadCount assume a load has already completed.
	 */
	AlertList alerts = null;
	/**
	 * Kept because the acceptance/deletion path finishes later, in onTripsLoaded, which flags this
	 * alert read after the trip screen opens.
	 */
	Alert selectedAlert = null;
	/**
	 * Alert.type is used as an index into values(), so this order must match the numeric types in
	 * the data. A type outside the range throws ArrayIndexOutOfBoundsException.
	 */
	public enum AlertType { Alert_Admin_Message, Alert_Profile_Issue, Alert_Passenger_Registeration, Alert_Passenger_Acceptance, Alert_Passenger_Cancellation, Alert_Passenger_Deletion }

	/**
	 * Any message posted here reloads the list with the saved filter; the message content is
	 * ignored.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{ 
			reload(); 
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_alerts_manager, container, false);		

		setHasOptionsMenu(true);

		instance = this;

		listView = (ListView)rootView.findViewById(R.id.lstResults);

		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once because loading progress is shown by the
				// wait dialog instead.
				swipeRefresh.setRefreshing(false);
				reload();
			}
		});

		reload();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) { 

				// Registering only around this call means a tap opens the context menu while a
				// long press on the list does not.
				registerForContextMenu(listView);
				listView.showContextMenuForChild(view);
				unregisterForContextMenu(listView);

			} 
		} );

		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		if (v.getId() == R.id.lstResults) {  

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

			// The index into the alerts list comes from the row's position label, not from the
			// adapter. For example, a label of "3" selects alerts.alerts.get(3).
			TextView lblPosition = (TextView)info.targetView.findViewById(R.id.lblPosition);
			TextView descTextView = (TextView)info.targetView.findViewById(R.id.lblAlertDesc);

			int position = Integer.valueOf(lblPosition.getText().toString());
			Alert alert = instance.alerts.alerts.get(position);

			AlertType type = AlertType.values()[alert.type];

			// There is only one entry, with item id 0. Its label is replaced below for the four
			// passenger alert types; all other types keep this default text.
			String[] menuItems = new String[] {"مشاهده شد"};

			if (type == AlertType.Alert_Passenger_Registeration || type == AlertType.Alert_Passenger_Cancellation)
			{
				menuItems[0] = "مشاهده درخواست کنندگان";
			}				
			else if (type == AlertType.Alert_Passenger_Acceptance || type == AlertType.Alert_Passenger_Deletion)
			{
				menuItems[0] = "مشاهده آگهی مربوطه";
			}			

			for (int i = 0; i<menuItems.length; i++) { 
				MenuItem item = menu.add(Menu.NONE, i, i, menuItems[i]);

				item.setEnabled(true);
			} 
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	} 

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		int menuItemIndex = item.getItemId();

		TextView lblPosition = (TextView)info.targetView.findViewById(R.id.lblPosition);

		String positionText = lblPosition.getText().toString();
		int position = Integer.valueOf(positionText);

		// Stored in the field because the acceptance/deletion branch completes asynchronously in
		// onTripsLoaded.
		selectedAlert = instance.alerts.alerts.get(position);

		AlertType type = AlertType.values()[selectedAlert.type];

		if (type == AlertType.Alert_Passenger_Registeration || type == AlertType.Alert_Passenger_Cancellation)
		{
			//navigate to the trip manager for the selected trip.
			TripManagerFragment.pendingTripId = selectedAlert.parameter;
			// The trip id goes into a static field before the section switch, since the navigation
			// call takes no argument for it.
			MainActivity.instance.navigateToSection(NavigationMenuItem.MenuAction.ManageTrips, false);

			// Alerts already visited are not flagged again, which saves a server call.
			if (!selectedAlert.visited)
				FlagAlertAsReadTask.start(selectedAlert.alertId, this);
		}			
		else if (type == AlertType.Alert_Passenger_Acceptance || type == AlertType.Alert_Passenger_Deletion)
		{
			// The trip is fetched first, and onTripsLoaded opens it and then flags the alert. A
			// failed or empty lookup therefore leaves the alert unread.
			GetTripInfoTask.start(selectedAlert.parameter, this);				
		}			
		else
		{			
			if (!selectedAlert.visited)
				FlagAlertAsReadTask.start(selectedAlert.alertId, this);
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Kept so onOptionsItemSelected can toggle the two filter items.
		this.menu = menu;

		inflater.inflate(R.menu.fragment_alerts_manager_menu, menu);

		SharedPreferences prefs = activity.getSharedPreferences(AppUtils.prefsName, 0);
		// With no saved value this check falls back to false, so the "all" item ends up checked.
		boolean onlyUnread = prefs.getBoolean("alerts_filter_only_unread", false);

		MenuItem btnShowUnread = this.menu.findItem(R.id.btnShowUnread);
		MenuItem btnShowAll = this.menu.findItem(R.id.btnShowAll);

		// Unread is checked first and swapped below when the saved filter is "all", which leaves
		// exactly one of the two items checked.
		btnShowUnread.setChecked(true);
		btnShowAll.setChecked(false);

		if (!onlyUnread)
		{
			btnShowUnread.setChecked(false);
			btnShowAll.setChecked(true);	
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean result = true;

		MenuItem btnShowUnread = menu.findItem(R.id.btnShowUnread);
		MenuItem btnShowAll = menu.findItem(R.id.btnShowAll);

		switch (menuItem.getItemId())
		{
		// Each filter choice updates the checks and refetches; applyFilter also saves the choice
		// for later reloads.
		case R.id.btnShowUnread:
			btnShowUnread.setChecked(true);
			btnShowAll.setChecked(false);
			applyFilter(true);
			break;
		case R.id.btnShowAll:
			btnShowUnread.setChecked(false);
			btnShowAll.setChecked(true);		
			applyFilter(false);
			break;
		case R.id.btnRefreshAlerts:
			reload();
			break;
		default:
			// Items not handled here go to the base class, whose return value is passed back.
			result = super.onOptionsItemSelected(menuItem);
			break;
		}

		return result;
	}		

	@Override
	public void onDestroy() {
		// Cleared so that a push handled after this screen has gone no longer reaches it.
		instance = null;
		super.onDestroy();
	}

	private void reload()
	{
		SharedPreferences prefs = activity.getSharedPreferences(AppUtils.prefsName, 0);
		// Without a saved value, a reload uses the unread-only filter.
		boolean onlyUnread = prefs.getBoolean("alerts_filter_only_unread", true);

		applyFilter(onlyUnread);			
	}

	private void applyFilter(boolean onlyUnread)
	{
		// Clearing the adapter empties the list while the request runs; setAlerts attaches the new
		// adapter when results arrive.
		listView.setAdapter(null);
		GetAlertsTask.start(onlyUnread, null, -1L, instance);
		
		SharedPreferences prefs = activity.getSharedPreferences(AppUtils.prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean("alerts_filter_only_unread", onlyUnread);
        // commit writes synchronously, so the filter is stored before this method returns.
        editor.commit();
	}

	@SuppressWarnings("rawtypes")
	public void showProgress(AsyncTask task)
	{
		WaitDialog.showWaitDialog(activity, task);
	}

	public void hideProgress()
	{		
		if (activity != null)
		{
			WaitDialog.dismissWaitDialog();
		}
	}

	public void showError(String error)
	{
		if (activity != null)
		{
			// An empty message is replaced by a generic fallback text. A null message would throw
			// at this equals call.
			if (error.equals(""))
				error = "خطای نا مشخص";

			if (instance.activity != null)
			{
				new AlertDialogEx.AlertDialogBuilder(instance.activity)
				.setTitle("خطا").setMessage(error)
				.setCancelable(false).setPositiveButton("تائید", null)
				.create().show();
			}
		}
	}	

	public void setAlerts(AlertList alerts)
	{		
		// Results that arrive after the fragment detaches are dropped, and the previous list stays
		// in place.
		if (activity != null)
		{
			this.alerts = alerts;
			populateList();
			updateUnreadCount();
		}
	}

	public void updateUnreadCount()
	{
		// Recounts from the loaded list. For example, five alerts with two visited give
		// pendingCount 5 and unreadAlerts 3.
		MainActivity.unreadAlerts = 0;

		MainActivity.pendingCount = alerts.alerts.size();

		for(int i = 0; i < MainActivity.pendingCount; i++)
		{
			Alert alert = alerts.alerts.get(i);

			if (!alert.visited)
				MainActivity.unreadAlerts++;
		}

		// The menu is rebuilt so the new count is shown.
		MainActivity.instance.buildMenuItems();		
	}

	private void populateList()
	{
		// The adapter gets the same list object, so markRead can change an alert in place and only
		// notify the adapter.
		AlertsAdapter adapter = new AlertsAdapter(MainActivity.instance, alerts.alerts);        
		listView.setAdapter(adapter);
	}

	public void onDataChanged()
	{

	}

	public void showMessage(String message)
	{

	}		

	public void dismissProgress(@SuppressWarnings("rawtypes") AsyncTask activeTask)
	{

	}

	/**
	 * Sets visited on every matching alert that is still unread and refreshes the rows, then
	 * recounts. The count is recomputed even when nothing matched.
	 */
	public void markRead(long alertId)
	{
		if (activity != null)
		{
			for(Alert alert : alerts.alerts)
			{
				if (alert.alertId == alertId && !alert.visited)
				{
					alert.visited = true;
					
					AlertsAdapter adapter = (AlertsAdapter)listView.getAdapter();
					adapter.notifyDataSetChanged();					
				}
			}

			updateUnreadCount();
		}
	}

	@Override
	public void onTaskStarted(@SuppressWarnings("rawtypes") AsyncTask task)
	{
		// The wait dialog is hosted by MainActivity rather than by this fragment's activity.
		WaitDialog.showWaitDialog(MainActivity.instance, task);
	}

	@Override
	public void onTripLoadFinished(long tripId)
	{
		if (activity != null)
		{
			// Only the wait dialog is closed here; the trip data itself arrives through
			// onTripsLoaded.
			WaitDialog.dismissWaitDialog();
		}        		
	}

	@Override
	public void onTripLoadFailed(long tripId, String message)
	{
		// This checks the static instance; when it is null the failure is silently dropped.
		if (instance != null)
		{
			if (message.equals(""))
				message = "خطای نا مشخص";

			if (instance.activity != null)
			{
				new AlertDialogEx.AlertDialogBuilder(instance.activity)
				.setTitle("خطا").setMessage(message)
				.setCancelable(false).setPositiveButton("تائید", null)
				.create().show();
			}
		}
	}

	@Override
	public void onTripsLoaded(TripList trips)
	{
		if (activity != null)
		{
			// An empty result means the trip no longer exists. A notice is shown and the alert
			// stays unread.
			if (trips.trips.size() == 0)
			{
				if (instance.activity != null)
				{
					new AlertDialogEx.AlertDialogBuilder(instance.activity).setTitle("رهیاب").setMessage("آگهی مورد نظر دیگر موجود نمی باشد").setCancelable(false).setPositiveButton("تائید", null).create().show();
				}
			}
			else
			{
				// Only the first trip is used.
				TripInfo info = trips.trips.get(0);
				Intent intent = new Intent(activity, TripInfoActivity.class);

				Bundle b = new Bundle();
				// The caller name is this class's simple name, and the view mode is passed as an
				// ordinal for the receiving activity to read back.
				b.putString("caller", instance.getClass().getSimpleName());
				b.putParcelable("trip", info);
				b.putInt("taskType", TripInfoActivity.TripViewMode.SHOW.ordinal());
				intent.putExtras(b);

				startActivity(intent);
				
				// selectedAlert was set in onContextItemSelected before the trip request started.
				if (!selectedAlert.visited)
					FlagAlertAsReadTask.start(selectedAlert.alertId, this);
			}
		}        		
	}

	@Override
	public Context getHostContext()
	{
		return MainActivity.instance;
	}

	/**
	 * Static so it can run without this fragment. It asks the server for the unread count on a
	 * background task and, on success, updates MainActivity's count and menu.
	 */
	public static void refreshUnreadCount()
	{
		ActionTask.start(MainActivity.instance, 
				new ActionTask.TaskAction()
		{
			@Override
			public ActionTask.Result run()
			{
				ActionTask.Result result = null;

				// Without a connection the Result holds only an error message and no server call
				// is made.
				if (!NetworkUtils.isConnected(MainActivity.instance))
				{
					result = new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");
				}
				else
				{
					org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetAlertsUnreadCount");
					SoapResult soapResult = SoapClient.invoke(request);

					result = new ActionTask.Result(soapResult.errorMessage, soapResult.value);						

					// a value starting with "$" triggers a sync check and one retry
					if (soapResult != null && soapResult.value != null && soapResult.value.toString().startsWith("$")) 
					{
						// When the sync check passes, the same request is sent once more.
						// Otherwise the result carries only an error message.
						if (MainActivity.runSyncCheck(false))
						{
							soapResult = SoapClient.invoke(request);

							result = new ActionTask.Result(soapResult.errorMessage, soapResult.value);
						}
						else
						{
							soapResult = new SoapResult("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");

							result = new ActionTask.Result(soapResult.errorMessage, soapResult.value);
						}
					}
				}

				return result;
			}
		}, 		
		new ActionTask.SuccessCallback()
		{
			@Override
			public void onSuccess(ActionTask.Result result)
			{
				if (MainActivity.instance != null)
				{
					// -1 marks a value that did not parse. Non-numeric or null data leaves the
					// count unchanged, while data "4" sets unreadAlerts to 4.
					int count = -1;

					try
					{
						count = Integer.parseInt(result.data.toString());
					}
					catch (Exception e){}

					if (count != -1)
					{
						MainActivity.unreadAlerts = count;
						MainActivity.instance.buildMenuItems();
					}
				}
			}
		}, 
		new ActionTask.ErrorCallback()
		{
			// The error and start callbacks do nothing, so this refresh fails silently.
			@Override
			public void onError(ActionTask.Result result)
			{

			}
		},
		new ActionTask.StartCallback()
		{
			@Override
			public void onStart(ActionTask activeTask)
			{

			}
		},
		null,
		"GetAlertsUnreadCount");			
	}		
}
