/*
 * Lists the favorite trips kept in the local FavoriteTripDatabase and opens a tripped-detail
 * screen for any tapped row. Before the first load, onCreateView wipes the database when the saved
 * "UserId" preference differs from the current user's id, then saves the current id. The list is
 * rebuilt by loadFavorites in three cases: when the view is created, when updateHandler gets any
 * message, and when TripInfoActivity returns RESULT_OK with "FavoriteChanged" set. The static
 * instance is set in onCreateView and cleared in onDestroy, and updateHandler uses it to skip
 * reloads once the fragment is gone.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.renravo.Tools.PreferenceHelper;
import com.renravo.adapter.TripListAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.database.FavoriteTripDatabase;
import com.renravo.model.TripInfo;

import java.util.List;

public class FavoritesFragment extends BaseFragment {

	/**
	 * Also read by the row click listener to build the "caller" extra and by loadFavorites to find
	 * a context for the empty-list dialog.
	 */
	public static FavoritesFragment instance = null;
	
	View rootView;
	ListView tripsList;
	/**
	 * Replaced as a whole by each loadFavorites call, together with a new adapter over the same
	 * list, so list positions and row positions stay aligned.
	 */
	List<TripInfo> trips;
	
	boolean loaded = false;
	
	public Handler updateHandler = new Handler() {
		
		@Override
        public void handleMessage(Message msg) {

			// The message contents are ignored, so any message triggers a full reload while a
			// fragment is alive.
			if (instance != null) {
				loadFavorites();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_favorites_manager, container, false);
		
		setHasOptionsMenu(true);
		
        instance = this;
		
		tripsList = (ListView)rootView.findViewById(R.id.lstResults);

		// Favorites stored for another user are cleared
		if (PreferenceHelper.readInt(context, "UserId", ProfileFragment.currentUser.userId) != ProfileFragment.currentUser.userId) {
			FavoriteTripDatabase.instance.deleteAllTrips();
		}
		
		// The write comes after the check, so the comparison sees the id saved by the previous run
		// and not this one.
		PreferenceHelper.writeValue(context, "UserId", Integer.valueOf(ProfileFragment.currentUser.userId), Integer.class.getSimpleName());
		
		tripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentAdaptor, View view, int position,
					long id) {

				TripInfo trip = trips.get(position);

				Intent i = new Intent(context, TripInfoActivity.class);
				
				Bundle extras = new Bundle();
				extras.putParcelable("trip", trip);
				// Yields "FavoritesFragment", which tells TripInfoActivity which screen opened it.
				extras.putString("caller", instance.getClass().getSimpleName());
				// Only the enum's ordinal is sent, so reordering TripViewMode changes which mode
				// the receiver decodes.
				extras.putInt("taskType", TripInfoActivity.TripViewMode.SHOW_AND_CHECK_FOR_UPDATE.ordinal());
				
				i.putExtras(extras);
				
				// Set before startActivityForResult, so the static flag is already true when
				// TripInfoActivity is launched from this list.
				TripInfoActivity.forceUpdate = true;
				
				// Request code 0 is the case that onActivityResult handles.
				startActivityForResult(i, 0);
			}
		});

		loadFavorites();
		
		return rootView;
	}

	@Override
    public void onResume()
    {
        super.onResume();
       
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.favorite_manager_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		return true;
	}
	
	private void loadFavorites() {
		
		trips = FavoriteTripDatabase.instance.getAllTrips();

		TripListAdapter adapter = new TripListAdapter(context, trips);

		tripsList.setAdapter(adapter);
		
		showCount(trips.size());

		// An empty database shows a dialog that can't be cancelled. It is skipped when the live
		// instance has no context.
		if (trips.size() == 0 && FavoritesFragment.instance.context != null) {

			new AlertDialogEx.AlertDialogBuilder(FavoritesFragment.instance.context)
			.setTitle("باهمسفر")
			.setMessage("هیچ آگهی برگزیده ای وجود ندارد")
			.setCancelable(false)
			.setPositiveButton("تائید", null)
			.create()
			.show();
		}
	}
	
	private void showCount(int count) {
		
		((TextView)rootView.findViewById(R.id.txtStatistics)).setText("تعداد برگزیده ها: " + Integer.toString(count));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		case 0:
			
			// Favorites modified
			if (resultCode == Activity.RESULT_OK) {

				// A missing extra reads as false, so only an explicit true reloads from the
				// database.
				if (data.getBooleanExtra("FavoriteChanged", false))
				{
					loadFavorites();
				}
			}

			break;
		}
    }
	
	@Override
	public void onDestroy() {
	
		// Cleared before super.onDestroy so that updateHandler stops reloading into a destroyed
		// view.
		instance = null;
		
		super.onDestroy();
	}
}
