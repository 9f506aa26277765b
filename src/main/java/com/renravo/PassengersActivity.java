/*
 * Lists the passengers who requested a trip, loading them through GetTripPassengersTask for the
 * TripInfo passed in the intent. A tap on a row, or the view entry of the row's context menu,
 * opens PassengerInfoActivity for that passenger. Results come back through setPassengers,
 * showError and hideProgress. When the detail screen returns, onActivityResult applies the rating,
 * acceptance or deletion to the local list and rebuilds the adapter without another server call.
 * An empty result shows a notice and closes the screen once the notice is confirmed.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renravo.adapter.PassengerListAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.Passenger;
import com.renravo.model.TripInfo;
import com.renravo.soap.GetTripPassengersTask;

import java.util.Calendar;
import java.util.List;

public class PassengersActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy. The result callbacks check that it is still this
	 * screen, so results that arrive after the activity is destroyed are dropped.
	 */
	public static PassengersActivity instance = null;

	/**
	 * Read from the "tripInfo" extra. If that extra is absent this stays null, and loadPassengers
	 * throws on tripInfo.id.
	 */
	public TripInfo tripInfo;

	ListView listView;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Null until setPassengers receives a non-empty list.
	 */
	List<Passenger> passengers;

	Calendar calendar = Calendar.getInstance();

	/**
	 * Any message posted here reloads the passengers from the server.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{ 
			loadPassengers(); 
		}
	};

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_passengers);

		instance = this;

		tripInfo = getIntent().getParcelableExtra("tripInfo");

		listView = (ListView)findViewById(R.id.lstResults);
		// Registered permanently here, so a long press opens the menu while a tap goes straight to
		// the detail screen.
		registerForContextMenu(listView);
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(false);
				loadPassengers();
			}
		});

		loadPassengers();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) { 

				// A tap uses the adapter position directly, while the context menu reads the row's
				// position label instead.
				Passenger passenger = passengers.get(position);

				Intent intent = new Intent(PassengersActivity.instance, PassengerInfoActivity.class);

				Bundle b = new Bundle();
				b.putParcelable("passenger", passenger);
				b.putParcelable("tripInfo", tripInfo);
				intent.putExtras(b);

				// Request code 0 is the only one onActivityResult handles.
				startActivityForResult(intent, 0);
			} 
		} );
	}

	public void loadPassengers()
	{
		listView.setAdapter(null);
		GetTripPassengersTask.start(tripInfo.id, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@SuppressWarnings("rawtypes")
	public void showProgress(AsyncTask task)
	{
		// Unlike the alerts screen, this wait dialog is the cancellable kind.
		WaitDialog.showWaitDialogCancellable(this, task, true);
	}

	public void hideProgress()
	{		
		if (instance != null)
		{
			WaitDialog.dismissWaitDialog();
		}
	}

	public void showError(String error)
	{
		if (instance == this)
		{
			if (error.equals(""))
				error = "خطای نا مشخص";

			new AlertDialogEx.AlertDialogBuilder(this)
			.setTitle("خطا").setMessage(error)
			.setCancelable(false).setPositiveButton("تائید", null)
			.create().show();
		}
	}		

	public void setPassengers(List<Passenger> passengers)
	{
		if (instance == this)
		{
			// An empty result keeps any earlier list and closes the activity once the dialog is
			// confirmed.
			if (passengers.size() == 0)
			{
				new AlertDialogEx.AlertDialogBuilder(this)
				.setTitle("رهیاب")
				.setMessage("تا این لحظه هیچ فردی برای این آگهی ثبت درخواست همسفری ننموده یا آخرین مسافر نیز سفر خود را لغو نموده است.")
				.setCancelable(false)
				.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
						finish();
					}
				})
				.create().show();
			}
			else
			{
				this.passengers = passengers;
				populateList();
			}
		}
	}

	private void populateList()
	{
		PassengerListAdapter adapter = new PassengerListAdapter(this, passengers);        
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		if (v.getId() == R.id.lstResults) { 

			// Item ids are indexes into this string array, and onContextItemSelected reads the
			// array again to recover the label.
			String[] menuItems = getResources().getStringArray(R.array.passengers_item_menu); 
			for (int i = 0; i<menuItems.length; i++) { 
				menu.add(Menu.NONE, i, i, menuItems[i]); 
			} 
		} 

		super.onCreateContextMenu(menu, v, menuInfo);
	} 

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.passengers_item_menu);
		String selectedMenuItem = menuItems[menuItemIndex];

		TextView tvID = (TextView)info.targetView.findViewById(R.id.lblPosition);
		String idItem = tvID.getText().toString();
		int position = Integer.valueOf(idItem);

		Passenger passenger = passengers.get(position);

		// Only items whose text starts with this prefix open the detail screen. Other items do
		// nothing but still consume the selection.
		if (selectedMenuItem.startsWith("مشاهده"))
		{
			Intent intent = new Intent(this, PassengerInfoActivity.class);

			Bundle b = new Bundle();
			b.putParcelable("passenger", passenger);
			b.putParcelable("tripInfo", tripInfo);
			intent.putExtras(b);

			startActivityForResult(intent, 0);
		}

		return true; 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) 
		{
		case (0) : 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				// -1 marks a missing id, which is ignored.
				long passengerId = data.getLongExtra("passengerId", -1);

				if (passengerId != -1)
				{
					Passenger passenger = findPassenger(passengerId);

					// A screen created again may not have the list yet, or the passenger is gone
					// from the reloaded list; that list already comes from the server.
					if (passenger == null)
						break;

					// The rating is copied even when the passenger is about to be removed.
					passenger.ratedByDriver = data.getBooleanExtra("RatedByDriver", false);

					if (data.getBooleanExtra("Deleted", false))
					{
						// The object found by id is removed from the list, and the adapter is
						// rebuilt so the row disappears.
						this.passengers.remove(passenger);
						populateList();
					}
					else
					{
						boolean accepted = data.getBooleanExtra("Accepted", false);

						// The list is rebuilt only when acceptance actually changed.
						if (passenger.accepted != accepted)
						{
							passenger.accepted = accepted;
							populateList();
						}
					}
				}
			}
			break; 
		} 
		}//switch
	}

	/**
	 * Linear search by passengerId. Returns null when there is no match or no list yet.
	 */
	private Passenger findPassenger(long passengerId)
	{
		if (passengers == null)
			return null;

		for (Passenger p : passengers)
		{
			if (p.passengerId == passengerId)
				return p;
		}

		return null;
	}
}
