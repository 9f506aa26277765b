/*
 * Hosts the app's main screen: a navigation drawer whose entries swap section fragments into
 * frame_container or open other activities, dialogs and the store. onCreate resets the shared
 * static state (instance, items, the adapters), starts the permission chain, loads the stored
 * profile, starts a server login when a network is present, and opens a section. From then on, a
 * 30 second loop repeats update checks, login retries and the server-time request until
 * setTimeOffset records the server time. Other classes reach the activity through the static
 * instance and its static helpers, so onCreate must have set it before they run. Login results
 * come back through onLoggedIn and handleServerError, which rebuild the drawer rows from the
 * profile, the role, hasUpdate and connectionState.
 */
package com.renravo;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import com.BaseFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.BlinkTask;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.Tools.NetworkUtils;
import com.renravo.Tools.PreferenceHelper;
import com.renravo.Tools.cache.FileStorage;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.adapter.DrawerListAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.database.FavoriteTripDatabase;
import com.renravo.model.NavigationMenuItem;
import com.renravo.model.NavigationMenuItem.MenuAction;
import com.renravo.model.NavigationMenuItem.MenuItemType;
import com.renravo.model.UpdateInfo;
import com.renravo.soap.GetCitiesListTask;
import com.renravo.soap.GetServerDateTimeTask;
import com.renravo.soap.GetSoftwareUpdateInfoTask;
import com.renravo.soap.LoginBackgroundTask;
import com.renravo.soap.ResultCallback;
import com.renravo.soap.SoapClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the Google API client callbacks only so that apiClient can be built with this object
 * as its listener. The three callbacks do nothing; the location is read on demand by
 * getLastLocation.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set at the start of onCreate and cleared in onDestroy. runSync, runSyncCheck, refreshData,
	 * syncData, logoutHandler and the update callbacks all act through it, so they need a live
	 * activity.
	 */
	public static MainActivity instance = null;
	public static boolean isActive = false;
	private static int REQUEST_CODE_SETTINGS = 3;
	/**
	 * Request code of the intro started on first run; onActivityResult matches it to schedule the
	 * contact hint.
	 */
	private static int REQUEST_CODE_DEMO = 4;
	/**
	 * Set true in onCreate and never reset here, so it stays true for the rest of the process.
	 */
	public static boolean created = false;

	/**
	 * Path of the error log that dumpLogcat writes; null until the first onCreate.
	 */
	public static String logPath = null;
	private static ArrayAdapter spareAdapter = null;

	/**
	 * Shared list of city names. Each onCreate replaces it with an empty list, addItems appends to
	 * it, and refreshData fetches the list again only while it is empty.
	 */
	public static List<String> items = null;
	/**
	 * Like listAdapter below, created empty in onCreate over its own new list; nothing in this
	 * class adds rows to either one.
	 */
	public static ArrayAdapter dialogAdapter = null;
	public static ArrayAdapter listAdapter = null;

	/**
	 * Shown as the badge text on the alerts entry. It is read only while buildMenuItems runs, so a
	 * new count appears after the next rebuild.
	 */
	public static int unreadAlerts = 0;
	public static int pendingCount = 0;

	/**
	 * Copies items into a new adapter over a new list, so later changes to the static list do not
	 * show in it. Returns null when items is null or empty, so callers must check. Example: three
	 * city names give an adapter with those three rows, in the same order.
	 */
	public static ArrayAdapter createItemsAdapter(Context context) {
		ArrayAdapter result = null;

		if (items == null || items.size() == 0) {
			return null;
		}

		result = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, new ArrayList<String>());

		for (String item : items) {
			result.add(item);
		}

		return result;
	}

	private DrawerLayout drawerLayout;
	private ListView menuList;
	private LinearLayout sliderPanel;
	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	private CharSequence homeTitle;
	private CharSequence currentTitle;
	private List<NavigationMenuItem> allItems = new ArrayList<NavigationMenuItem>();
	/**
	 * Drawer rows in display order. ItemClickListener indexes this list by the clicked position,
	 * so it has to match the adapter that refreshMenuAdapter builds from it.
	 */
	private ArrayList<NavigationMenuItem> visibleItems;
	private DrawerListAdapter menuAdapter;
	/**
	 * Trip id from the launch intent, 0 when the extra is absent. It is handed to the chosen
	 * fragment's pendingTripId.
	 */
	private long directOpenRefId;

	/**
	 * Carries the 30 second refresh tick. setTimeOffset reads it as a sign that the loop is
	 * running, and onDestroy clears its pending tick.
	 */
	private Handler delayHandler;

	/**
	 * Decides the status row at the end of the drawer: connecting and failed each add one row,
	 * while connected and notLoggedIn add none.
	 */
	public enum ConnectionState {
		notLoggedIn, connecting, connected, failed
	}

	/**
	 * Built once for each activity object in onCreate, connected in onStart and disconnected in
	 * onStop.
	 */
	public GoogleApiClient apiClient;

	/**
	 * notLoggedIn at start; onCreate sets connecting when a stored profile exists, onLoggedIn sets
	 * connected, and handleServerError sets failed.
	 */
	public ConnectionState connectionState = ConnectionState.notLoggedIn;

	// Logs the user out without asking for confirmation
	public Handler logoutHandler = new Handler() {
		// Handler() binds to the looper of the thread that builds the activity, so a message
		// posted from any thread runs confirmLogout(false) on that thread. The message contents
		// are ignored.
		@Override
		public void handleMessage(Message message) {
			MainActivity.instance.confirmLogout(false);
		}
	};

	/**
	 * The order of steps matters here. instance is set first because runSync, refreshData and the
	 * tasks started below read it. The layout must be set before the drawer views are looked up,
	 * and the drawer views before buildMenuItems fills menuList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		created = true;

		SoapClient.setEndpoint(this, null);

		directOpen = getIntent().getStringExtra("directOpen");
		directOpenRefId = getIntent().getLongExtra("directOpenRefId", 0);

		// initDone is an instance field that starts false, so this block runs for every new
		// activity object. Each one replaces the static items list and both adapters with empty
		// ones, and refreshData below then fetches the cities again.
		if (!initDone) {
			initDone = true;

			// Starts the permission chain by hand. Code -1 skips the call to super, and null
			// results pass the empty-result check.
			onRequestPermissionsResult(-1, null, null);

			items = new ArrayList<String>();

			dialogAdapter = new ArrayAdapter<String>(MainActivity.this,
					R.layout.select_dialog_item2, new ArrayList<String>());

			listAdapter = new ArrayAdapter<String>(MainActivity.this,
					R.layout.select_dialog_item2, new ArrayList<String>());
		}

		// Writes the error log before the layout is set, so errors from an earlier run are dumped
		// first.
		dumpLogcat();

		setContentView(R.layout.activity_main);

		setupViews();

		FavoriteTripDatabase.initInstance(MainActivity.this);
		FileStorage.init(MainActivity.this);

		homeTitle = currentTitle = getTitle();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuList = (ListView) findViewById(R.id.list_slidermenu);
		sliderPanel = (LinearLayout) findViewById(R.id.panelSliderMenu);

		// On tablets the drawer list is kept at least 320 dp wide, converted to pixels for this
		// screen.
		if (AppUtils.isTablet(this)) {
			menuList.setMinimumWidth(AppUtils.dpToPx(this, 320));
		}

		Pushe.initialize(this, true);

		// A stored profile means only that credentials are on the device. loggedIn stays false
		// until the server login succeeds, so the first menu shows the reduced set of rows plus a
		// connecting row.
		UserSession.loggedIn = false;
		ProfileFragment.currentUser = UserSession.loadProfile(this);

		if (ProfileFragment.currentUser != null && !UserSession.loggedIn) {
			connectionState = ConnectionState.connecting;
		}

		// Without a network no login starts here; the 30 second loop checks the same three
		// conditions again on each tick.
		if (ProfileFragment.currentUser != null
				&& !UserSession.loggedIn
				&& NetworkUtils.isConnected(this)) {
			runSync(true);
		}

		refreshData();

		// Built here but connected only in onStart, which runs after onCreate.
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}

		if (ProfileFragment.currentUser != null) {
			AlertsFragment.refreshUnreadCount();
		}

		// Builds the rows before the click listener is set, since the listener reads visibleItems.
		buildMenuItems();

		menuList.setOnItemClickListener(new ItemClickListener());

		// setupDrawerToggle sets the action bar flags and posts a syncState. The toggle built next
		// replaces its toggle as the drawer listener, and the posted syncState reads the field
		// when it runs, so it syncs this later toggle.
		setupDrawerToggle();

		drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
				R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				// Restores the section title that setTitle stored, while opening the drawer shows
				// homeTitle instead.
				MainActivity.this.getSupportActionBar().setTitle(currentTitle);

				invalidateOptionsMenu();

				// Stops a blink still waiting, so the icon does not change after the drawer has
				// closed.
				if (pendingBlink != null) {
					pendingBlink.cancel();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				MainActivity.this.getSupportActionBar().setTitle(homeTitle);

				invalidateOptionsMenu();

				if (SearchFragment.instance != null) {
					SearchFragment.instance.collapseSearchBox();
				}

				AppUtils.hideKeyboard(instance, instance);

				final ImageView drawerIcon = (ImageView) drawerView
						.findViewById(R.id.imgDrawerIcon);

				if (pendingBlink != null) {
					pendingBlink.cancel();
				}

				// Blinks the drawer icon in a chain of delayed steps: on at 500 ms, off at 800, on
				// at 1200 and off at 1500. Each step stores the next step in pendingBlink before
				// posting it, so cancel() always reaches the step still waiting.
				if (drawerIcon != null) {
					pendingBlink = new BlinkTask() {
						@Override
						public void run() {
							if (isCancelled()) {
								return;
							}

							drawerIcon
									.setImageResource(R.drawable.logo_transparent_on);

							pendingBlink = new BlinkTask() {
								@Override
								public void run() {
									if (isCancelled()) {
										return;
									}

									drawerIcon
											.setImageResource(R.drawable.logo_transparent);
									pendingBlink = new BlinkTask() {

										@Override
										public void run() {
											if (isCancelled()) {
												return;
											}

											drawerIcon
													.setImageResource(R.drawable.logo_transparent_on);

											pendingBlink = new BlinkTask() {
												@Override
												public void run() {
													if (isCancelled()) {
														return;
													}

													drawerIcon
															.setImageResource(R.drawable.logo_transparent);

												}
											};

											new Handler().postDelayed(
													pendingBlink, 300);
										}
									};

									new Handler().postDelayed(pendingBlink,
											400);
								}
							};

							new Handler().postDelayed(pendingBlink, 300);
						}
					};

					new Handler().postDelayed(pendingBlink, 500);
				}
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);

		// savedInstanceState is null only on a fresh launch. There, the intent's directOpen extra
		// chooses the first section: "passengers" opens trip management and "tripInfo" opens my
		// trips, each with the trip id. Any other non-null value opens no section.
		if (savedInstanceState == null) {
			if (directOpen != null) {
				if (directOpen.equals("passengers")) {
					TripManagerFragment.pendingTripId = directOpenRefId;
					navigateTo(MenuAction.ManageTrips);
				} else if (directOpen.equals("tripInfo")) {
					MyTripsFragment.pendingTripId = directOpenRefId;
					navigateTo(MenuAction.MyTrips);
				}
			} else {
				navigateTo(MenuAction.SearchTrips);
			}
		} else {
			// onSaveInstanceState keeps no fragment, so a recreated activity opens the search.
			navigateTo(MenuAction.SearchTrips);
		}

		// directOpen is read only above, so clearing it keeps a later recreation from reusing it.
		directOpen = null;

		// First update check. The callback casts the result to UpdateInfo and hands its four
		// fields to checkForUpdate on the current instance.
		GetSoftwareUpdateInfoTask.start(instance, new ResultCallback() {

			@Override
			public void onResult(Object result) {
				int latestVersionCode = ((UpdateInfo) result).latestVersionCode;
				String versionName = ((UpdateInfo) result).versionName;
				long releaseTime = ((UpdateInfo) result).releaseTime;
				int minVersionCode = ((UpdateInfo) result).minVersionCode;
				MainActivity.instance.checkForUpdate(latestVersionCode, versionName, releaseTime,
						minVersionCode);

				Log.d("aaa", "version info got from server");
			}

		}, null, null, null);

		// Requests the server time now; scheduleRefresh repeats the request every 30 seconds until
		// setTimeOffset ends the loop.
		syncData();

		scheduleRefresh();

		// The first-run flag defaults to true and is written false as soon as the intro starts, so
		// the intro shows on one launch only, however it is closed.
		if (PreferenceHelper.readBoolean(this,
				PreferenceHelper.PreferenceKeys.firstRunKey, true)) {
			Intent intent = new Intent(this, DemoActivity.class);

			overridePendingTransition(android.R.anim.fade_out,
					android.R.anim.fade_in);

			startActivityForResult(intent, REQUEST_CODE_DEMO);

			PreferenceHelper.writeValue(this,
					PreferenceHelper.PreferenceKeys.firstRunKey, false,
					boolean.class.getSimpleName());
		}

		// Started last, so that the splash shows over the intro until it closes itself.
		if (savedInstanceState == null) {
			startActivity(new Intent(this, LogoActivity.class));
		}
	}

	@Override
	protected void onStart() {
		apiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	/**
	 * Returns null when the location permission is missing on API 23 and above, or when the fused
	 * provider has no last fix. Below API 23 the permission is granted at install, so no runtime
	 * check is made.
	 */
	public LatLng getLastLocation() {
		LatLng latLng = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| android.support.v4.content.ContextCompat.checkSelfPermission(
						MainActivity.this,
						"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

			if (lastLocation != null) {
				latLng = new LatLng(lastLocation.getLatitude(),
						lastLocation.getLongitude());
			}
		}

		return latLng;
	}

	/**
	 * Turns on the action bar home button so the toggle can open the drawer from it. The toggle
	 * made here only refreshes the options menu.
	 */
	private void setupDrawerToggle() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

		};

		// Posted to the drawer's queue, so syncState runs after the current setup work and uses
		// whichever toggle the field holds by then.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Runs every 30000 ms and reschedules itself until setTimeOffset sets timeOffsetSet. Once it
	 * is set, the next tick returns without rescheduling, so update checks and login retries stop
	 * as well; onDestroy removes a pending tick. Each call replaces delayHandler with a new Handler.
	 */
	private void scheduleRefresh() {
		delayHandler = new Handler();

		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (timeOffsetSet) {
					return;
				}

				GetSoftwareUpdateInfoTask.start(instance, new ResultCallback() {

					@Override
					public void onResult(Object result) {
						int latestVersionCode = ((UpdateInfo) result).latestVersionCode;
						String versionName = ((UpdateInfo) result).versionName;
						long releaseTime = ((UpdateInfo) result).releaseTime;
						int minVersionCode = ((UpdateInfo) result).minVersionCode;
						MainActivity.instance.checkForUpdate(latestVersionCode, versionName,
								releaseTime, minVersionCode);

						Log.d("aaa", "version info got from server");
					}

				}, null, null, null);

				// Same login retry as in onCreate: it runs only with a stored profile, no server
				// login yet and a live network.
				if (ProfileFragment.currentUser != null
						&& !UserSession.loggedIn
						&& NetworkUtils.isConnected(instance)) {
					runSync(true);
				}

				syncData();

				scheduleRefresh();
			}
		}, 30000);
	}

	/**
	 * Closes the right drawer if it is open, otherwise the left one. Returns true only when one
	 * was closed, so onBackPressed can stop there.
	 */
	public boolean closeDrawers() {
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Latest scheduled step of the icon blink; the drawer callbacks cancel it.
	 */
	BlinkTask pendingBlink;

	/**
	 * Time of the back press that showed the exit toast, in ms; 0 until the first press.
	 */
	long lastBackPress;

	/**
	 * Back first closes an open drawer, then the search box if SearchFragment reports it handled
	 * the press. Only after that does the two-press exit apply.
	 */
	@Override
	public void onBackPressed() {
		if (closeDrawers()) {
			return;
		}

		if (SearchFragment.instance != null
				&& SearchFragment.instance.toggleSearchBox()) {
			return;
		}

		long nowTime = System.currentTimeMillis();

		// Example: a press at t=0 shows the toast, a press at t=800 exits, while a press at t=1500
		// shows the toast again and restarts the window.
		if (nowTime - lastBackPress > 1000) {
			CustomToast.makeToast(getBaseContext(),
					"برای خروج، مجددا دکمه بازگشت را بفشارید", Toast.LENGTH_LONG)
					.show();

			lastBackPress = nowTime;
		} else {
			CustomToast.cancelAll();

			super.onBackPressed();

			System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only when it still points to this object, so a newer MainActivity that has
		// already registered itself stays reachable.
		if (instance == this) {
			instance = null;
		}

		// The 30 second refresh ends with this activity.
		delayHandler.removeCallbacksAndMessages(null);

		System.gc();

		super.onDestroy();
	}

	/**
	 * Rebuilds visibleItems from the profile, UserSession.loggedIn, the stored role, hasUpdate and
	 * connectionState, then replaces the adapter. Call it again after any of these change.
	 */
	public void buildMenuItems() {
		visibleItems = new ArrayList<NavigationMenuItem>();

		// Defaults to enabledByDefault when no role was stored. saveUserRole stores
		// enabledByDefault for "Driver" and disabledByDefault for any other role.
		boolean userRole = PreferenceHelper.readBoolean(this,
				PreferenceHelper.PreferenceKeys.userRoleKey,
				PreferenceHelper.PreferenceFlags.enabledByDefault);

		boolean loggedIn = ProfileFragment.currentUser != null;

		NavigationMenuItem topLogoMenuItem = new NavigationMenuItem(
				MenuItemType.TopLogoItem);

		NavigationMenuItem searchDrawerItem = new NavigationMenuItem(
				"جستجو در راهیار", "راهیار", R.drawable.ic_search_32_menu,
				MenuAction.SearchTrips);

		NavigationMenuItem newTripMenuItem = new NavigationMenuItem(
				"ثبت آگهی جدید", R.drawable.ic_menu_new_trip, MenuAction.NewTrip);

		NavigationMenuItem manageTripsMenuItem = new NavigationMenuItem(
				"مدیریت آگهی ها", R.drawable.ic_manage_trips,
				MenuAction.ManageTrips);

		NavigationMenuItem myTripsMenuItem = new NavigationMenuItem("سفرهای من",
				R.drawable.ic_my_trips, MenuAction.MyTrips);

		NavigationMenuItem favoritesMenuItem = new NavigationMenuItem("برگزیده ها",
				R.drawable.ic_favorite_enabled, MenuAction.Favorites);

		NavigationMenuItem userProfileMenuItem = new NavigationMenuItem(
				"پروفایل", R.drawable.ic_profile, MenuAction.Profile);

		// The badge text is the value of unreadAlerts at build time, for example "3".
		NavigationMenuItem userAlertsMenuItem = new NavigationMenuItem("پیام ها",
				R.drawable.ic_alerts, MenuAction.Alerts, true,
				String.valueOf(unreadAlerts));

		NavigationMenuItem guideMenuItem = new NavigationMenuItem("راهنما",
				R.drawable.ic_guide, MenuAction.Guide);

		NavigationMenuItem faqMenuItem = new NavigationMenuItem(
				"پرسشهای متداول", R.drawable.ic_guide, MenuAction.Faq);

		NavigationMenuItem contactMenuItem = new NavigationMenuItem("تماس با ما",
				R.drawable.ic_contact, MenuAction.Contact);

		NavigationMenuItem rateMeMenuItem = new NavigationMenuItem(
				"امتیاز به برنامه", R.drawable.ic_rateme, MenuAction.RateMe);

		NavigationMenuItem shareMeMenuItem = new NavigationMenuItem("همرسانی",
				R.drawable.ic_shareme, MenuAction.ShareMe);

		NavigationMenuItem aboutMenuItem = new NavigationMenuItem("درباره راهیار",
				R.drawable.ic_about, MenuAction.About);

		NavigationMenuItem updateMenuItem = new NavigationMenuItem(
				"بروز رسانی", R.drawable.ic_update, MenuAction.Update);

		NavigationMenuItem logoutMenuItem = new NavigationMenuItem(
				"خروج از حساب", R.drawable.ic_logout, MenuAction.Logout);

		NavigationMenuItem loginMenuItem = new NavigationMenuItem(
				"ورود / ثبت نام", R.drawable.ic_login, MenuAction.Login);

		// allItems is only appended to and never cleared, so each call adds seventeen more entries.
		// It is read only to find titles in navigateToSection.
		allItems.add(topLogoMenuItem);
		allItems.add(searchDrawerItem);
		allItems.add(newTripMenuItem);
		allItems.add(manageTripsMenuItem);
		allItems.add(myTripsMenuItem);
		allItems.add(favoritesMenuItem);
		allItems.add(userProfileMenuItem);
		allItems.add(userAlertsMenuItem);
		allItems.add(guideMenuItem);
		allItems.add(faqMenuItem);
		allItems.add(contactMenuItem);
		allItems.add(rateMeMenuItem);
		allItems.add(shareMeMenuItem);
		allItems.add(aboutMenuItem);
		allItems.add(updateMenuItem);
		allItems.add(logoutMenuItem);
		allItems.add(loginMenuItem);

		visibleItems.add(topLogoMenuItem);
		visibleItems.add(searchDrawerItem);

		// A stored profile alone shows the favorites, the generic entries and logout. Trip, profile and
		// alert entries also need the server login in UserSession.loggedIn, and the stored role
		// chooses between new/manage trips and my trips.
		if (loggedIn) {
			if (UserSession.loggedIn) {
				if (userRole == PreferenceHelper.PreferenceFlags.enabledByDefault) {

					visibleItems.add(newTripMenuItem);
					visibleItems.add(manageTripsMenuItem);
				}

				if (userRole == PreferenceHelper.PreferenceFlags.disabledByDefault) {
					visibleItems.add(myTripsMenuItem);
				}
			}

			if (userRole == PreferenceHelper.PreferenceFlags.disabledByDefault) {

			}

			// The favorites are kept on the device, so a stored profile is enough.
			visibleItems.add(favoritesMenuItem);

			if (UserSession.loggedIn) {
				visibleItems.add(userProfileMenuItem);
				visibleItems.add(userAlertsMenuItem);
			}

			visibleItems.add(guideMenuItem);
			visibleItems.add(faqMenuItem);
			visibleItems.add(contactMenuItem);
			visibleItems.add(rateMeMenuItem);
			visibleItems.add(shareMeMenuItem);
			visibleItems.add(aboutMenuItem);
			// The update row appears only after checkForUpdate has seen a newer version code and
			// set hasUpdate.
			if (hasUpdate) {
				visibleItems.add(updateMenuItem);
			}
			visibleItems.add(logoutMenuItem);
		} else {
			// Without a stored profile the login row comes right after search, and the update row
			// sits before about instead of before logout.
			visibleItems.add(loginMenuItem);
			visibleItems.add(guideMenuItem);
			visibleItems.add(faqMenuItem);
			visibleItems.add(contactMenuItem);
			visibleItems.add(rateMeMenuItem);
			visibleItems.add(shareMeMenuItem);
			if (hasUpdate) {
				visibleItems.add(updateMenuItem);
			}
			visibleItems.add(aboutMenuItem);
		}

		// The status row goes last and has no icon (-1). ItemClickListener ignores clicks on it.
		if (connectionState != ConnectionState.connected
				&& connectionState != ConnectionState.notLoggedIn) {
			if (connectionState == ConnectionState.connecting) {
				visibleItems.add(new NavigationMenuItem("در حال اتصال...", -1,
						MenuAction.ConnectionStatus));
			} else if (connectionState == ConnectionState.failed) {
				visibleItems.add(new NavigationMenuItem("عدم ارتباط با سرور",
						-1, MenuAction.ConnectionStatus));
			}
		}

		refreshMenuAdapter();
	}

	/**
	 * Builds a new adapter over visibleItems each time instead of updating the old one, so a
	 * rebuilt list needs this call to show.
	 */
	public void refreshMenuAdapter() {
		menuAdapter = new DrawerListAdapter(getApplicationContext(),
				visibleItems);
		menuList.setAdapter(menuAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_my_sliding_menu, menu);

		return true;
	}

	/**
	 * Switches the section and always closes the drawer.
	 */
	public void navigateTo(final MenuAction section) {
		navigateToSection(section, true);
	}

	/**
	 * Picks the fragment or action for the section. Sections that only start another activity, a
	 * dialog or a task leave fragment null, yet currentSection still becomes that section and the
	 * drawer still closes. Logout and failed trip checks return early and leave currentSection as
	 * it was.
	 */
	public void navigateToSection(MenuAction section, boolean closeDrawer) {
		BaseFragment fragment = null;

		switch (section) {
		case Login:
			fragment = new ProfileFragment();
			break;
		case SearchTrips:
			fragment = new SearchFragment();
			break;
		case Profile:
			fragment = new ProfileFragment();
			break;
		case Alerts:
			fragment = new AlertsFragment();
			break;
		case MyTrips:
			fragment = new MyTripsFragment();
			break;
		case ManageTrips:
		case NewTrip: {
			// Trip sections pass four checks in order: a stored profile, car info, a profile image
			// (the temp one or the saved one, either non-empty), then an id card or a bank card.
			// The first check that fails shows its dialog and returns.
			if (ProfileFragment.currentUser == null) {
				new AlertDialogEx.AlertDialogBuilder(instance).setTitle("خطا")
						.setMessage("لطفا ابتدا وارد حساب کاربری خود شوید")
						.setCancelable(false)
						.setPositiveButton("تائید",
								new AlertDialogEx.AlertDialogClickListener() {
									@Override
									public void onClick(AlertDialogEx dialog,
											int which) {
										drawerLayout.closeDrawer(sliderPanel);
									}
								}).create().show();
				return;
			}

			if (ProfileFragment.currentUser.carInfo == false) {
				new AlertDialogEx.AlertDialogBuilder(MainActivity.this).setTitle("توجه")
						.setMessage("جهت ثبت و مدیریت آگهی ها لطفا ابتدا اطلاعات اتومبیل خود را وارد نموده یا تکمیل نمائید.\n\nمایل به ادامه هستید؟")
						.setCancelable(false)
						.setNegativeButton("انصراف", new AlertDialogEx.AlertDialogClickListener() {
							@Override
							public void onClick(AlertDialogEx dialog, int which) {
								drawerLayout.closeDrawer(sliderPanel);
							}
						}).setPositiveButton("ثبت مشخصات اتومبیل",

								new AlertDialogEx.AlertDialogClickListener() {
									@Override
									public void onClick(AlertDialogEx dialog,
											int which) {
										// pendingAction tells ProfileFragment which part to open
										// once it is shown.
										ProfileFragment.pendingAction = ProfileFragment.ProfileAction.CarInfo;
										navigateTo(MenuAction.Profile);
									}
								}).create().show();

				return;
			}

			if ((ProfileFragment.currentUser.imageUrlTemp == null || ProfileFragment.currentUser.imageUrlTemp
					.equals(""))
					&& (ProfileFragment.currentUser.imageUrl == null || ProfileFragment.currentUser.imageUrl
							.equals(""))) {
				new AlertDialogEx.AlertDialogBuilder(this).setTitle("توجه")
						.setMessage("جهت ثبت و مدیریت آگهی ها لازم است تصویر پروفایل خود را وارد نموده یا اصلاح نمائید.\n\nمایل به ثبت تصویر پروفایل هستید؟")
						.setCancelable(false)
						.setNegativeButton("انصراف", new AlertDialogEx.AlertDialogClickListener() {
							@Override
							public void onClick(AlertDialogEx dialog, int which) {
								drawerLayout.closeDrawer(sliderPanel);
							}
						}).setPositiveButton("ثبت تصویر پروفایل",

								new AlertDialogEx.AlertDialogClickListener() {
									@Override
									public void onClick(AlertDialogEx dialog,
											int which) {
										ProfileFragment.pendingAction = ProfileFragment.ProfileAction.ProfilePhoto;
										navigateTo(MenuAction.Profile);
									}
								}).create().show();

				return;
			}

			if (ProfileFragment.currentUser.idCardRegistered == false
					&& ProfileFragment.currentUser.bankCardRegistered == false) {
				new AlertDialogEx.AlertDialogBuilder(instance).setTitle("راهیار")
						.setMessage("لطفا یکی از موارد زیر را جهت احراز هویت خود از طریق منوی پروفایل ثبت نمائید:\n\n* تصویر کارت ملی\n* شماره 16 رقمی کارت بانکی متعلق به شخص شما")
						.setCancelable(false)
						.setNegativeButton("انصراف", new AlertDialogEx.AlertDialogClickListener() {
							@Override
							public void onClick(AlertDialogEx dialog, int which) {
								drawerLayout.closeDrawer(sliderPanel);
							}
						}).setPositiveButton("ثبت موارد خواسته شده",

								new AlertDialogEx.AlertDialogClickListener() {
									@Override
									public void onClick(AlertDialogEx dialog,
											int which) {
										ProfileFragment.pendingAction = ProfileFragment.ProfileAction.Identity;
										navigateTo(MenuAction.Profile);
									}
								}).create().show();

				return;
			}

			// NewTrip opens the same fragment as ManageTrips, with reloadRequested set. The
			// section becomes ManageTrips, so the title and currentSection follow that entry.
			if (section == MenuAction.NewTrip) {
				TripManagerFragment.reloadRequested = true;

				section = MenuAction.ManageTrips;
			} else {
				TripManagerFragment.reloadRequested = false;
			}

			fragment = new TripManagerFragment();

			break;
		}
		case Favorites:
			fragment = new FavoritesFragment();
			break;
		// Runs a fresh update check on request. A newer version shows the dialog in
		// checkForUpdate; otherwise nothing visible happens.
		case Update: {
			GetSoftwareUpdateInfoTask.start(instance, new ResultCallback() {

				@Override
				public void onResult(Object result) {
					int latestVersionCode = ((UpdateInfo) result).latestVersionCode;
					String versionName = ((UpdateInfo) result).versionName;
					long releaseTime = ((UpdateInfo) result).releaseTime;
					int minVersionCode = ((UpdateInfo) result).minVersionCode;
					MainActivity.instance.checkForUpdate(latestVersionCode, versionName, releaseTime,
							minVersionCode);

					Log.d("aaa", "version info got from server");
				}

			}, null, null, null);

			break;
		}
		case Faq: {
			AlertDialogEx.AlertDialogBuilder builder = new AlertDialogEx.AlertDialogBuilder(
					MainActivity.this);

			builder.setMessage("بخش پرسشهای متداول را در مرورگر و در وبسایت راهیار دات اگزمپل بصورت آنلاین مشاهده خواهید نمود.");

			builder.setCancelable(false);

			builder.setPositiveButton("بسیار خب",
					new AlertDialogEx.AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("http://www.rahyar.example/faq.aspx"));
							startActivity(i);
						}
					});

			builder.create().show();

			break;
		}
		case Guide: {
			Intent intent = new Intent(instance, GuideActivity.class);
			startActivity(intent);

			break;
		}
		case About: {
			Intent intent = new Intent(instance, AboutActivity.class);
			startActivity(intent);

			break;
		}
		case Contact: {
			Intent intent = new Intent(instance, ContactActivity.class);
			startActivity(intent);

			break;
		}
		case RateMe: {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.renravo"));
			startActivity(intent);

			break;
		}
		// Shares an invite text built from the current profile through the system chooser.
		case ShareMe: {
			String message = AppUtils.buildInviteMessage(ProfileFragment.currentUser);

			ShareCompat.IntentBuilder.from(MainActivity.this)
					.setText(message)
					.setType("text/plain")
					.setChooserTitle("راهیار را به دوستان خود معرفی کن و پاداش بگیر")
					.startChooser();

			break;
		}
		// Shows the confirmation dialog and returns before the fragment step, so the section does
		// not change unless the user confirms.
		case Logout: {
			confirmLogout(true);
			drawerLayout.closeDrawer(sliderPanel);
			return;
		}

		default:
			break;
		}

		currentSection = section;

		if (fragment != null) {
			final FragmentManager fragmentManager = getFragmentManager();

			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			// allItems can hold the same action several times after repeated rebuilds; every match
			// sets the title, so the last one wins.
			for (NavigationMenuItem item : allItems) {
				if (section.equals(item.getAction())) {
					setTitle(item.getSubtitle());
				}
			}

		} else {
			Log.e("MainActivity", "Error in creating fragment1");
		}

		// Navigation from dialog buttons also passes true here, through navigateTo.
		if (closeDrawer) {
			drawerLayout.closeDrawer(sliderPanel);
		}
	}

	/**
	 * Section last chosen through navigateToSection; starts at search.
	 */
	public MenuAction currentSection = MenuAction.SearchTrips;

	private boolean initDone = false;
	private String directOpen = null;
	/**
	 * Set by checkForUpdate when the server reports a higher version code; buildMenuItems reads it
	 * to show the update row.
	 */
	private boolean hasUpdate = false;
	/**
	 * Set by setTimeOffset while the refresh loop runs; the next tick then stops the loop.
	 */
	private boolean timeOffsetSet = false;

	/**
	 * Saves nothing and skips super. The bundle passed to onCreate after recreation is still
	 * non-null, so onCreate takes its recreated path and skips the splash.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * false logs out at once. true asks first and logs out only on the positive button. Exceptions
	 * thrown while building or showing the dialog are swallowed.
	 */
	public void confirmLogout(boolean confirm) {
		if (!confirm) {
			logout();
			return;
		}

		try {
			AlertDialogEx.AlertDialogBuilder builder = new AlertDialogEx.AlertDialogBuilder(
					MainActivity.this);

			builder.setMessage("ایا مایل به خروج هستید؟");

			builder.setCancelable(false);

			builder.setPositiveButton("بله",
					new AlertDialogEx.AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							logout();
						}
					});

			builder.setNegativeButton("انصراف",
					new AlertDialogEx.AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {

						}
					});

			builder.create().show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Clears the stored profile before rebuilding, so buildMenuItems sees no user and shows the
	 * logged-out rows; then the search section opens.
	 */
	public void logout() {
		try {
			clearSession(this);

			ProfileFragment.currentUser = null;
			buildMenuItems();

			navigateTo(MenuAction.SearchTrips);
		} catch (Exception ex) {

		}
	}

	/**
	 * Static so it can clear the stored profile without an activity object, given any Context.
	 */
	public static void clearSession(Context context) {
		UserSession.clearProfile(context);
	}

	/**
	 * Stores the title so onDrawerClosed can restore it after the drawer has shown homeTitle.
	 */
	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		getSupportActionBar().setTitle(currentTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon with the drawer state once the activity's restore step has run.
		drawerToggle.syncState();
	}

	/**
	 * Passes the new configuration to the toggle so its icon matches; exceptions from either call
	 * are swallowed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			drawerToggle.onConfigurationChanged(newConfig);
		} catch (Exception ex) {

		}
	}

	private void setupViews() {

	}

	/**
	 * The toggle gets the first chance, so the home button opens or closes the drawer before the
	 * menu switch is reached.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		boolean result = true;

		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);

			break;

		default:
			result = super.onOptionsItemSelected(item);

			break;
		}

		return result;
	}

	/**
	 * Starts a server login from the stored credentials plus device ids and the app version code;
	 * queueIfNotOnline is passed through to the task. Needs a non-null instance and
	 * ProfileFragment.currentUser, which the callers check first.
	 */
	public static LoginBackgroundTask runSync(boolean queueIfNotOnline) {
		String appVersion = AppUtils.getAppVersion(instance)
				.toCode();
		DeviceInfo deviceInfo = new DeviceInfo(AppUtils.getDeviceId(instance),
				AppUtils.getDeviceInfo(null),
				ProfileFragment.currentUser.email,
				ProfileFragment.currentUser.cellPhone1,
				ProfileFragment.currentUser.password,
				AppUtils.getAndroidId(instance), appVersion);

		return LoginBackgroundTask.start(deviceInfo, instance, queueIfNotOnline);
	}

	/**
	 * Takes the same inputs as runSync but returns the result of tryLogin instead of a started
	 * task. False once a logout has cleared the profile while a task was still running.
	 */
	public static boolean runSyncCheck(boolean queueIfNotOnline) {
		if (ProfileFragment.currentUser == null) {
			return false;
		}
		String appVersion = AppUtils.getAppVersion(instance)
				.toCode();
		DeviceInfo deviceInfo = new DeviceInfo(AppUtils.getDeviceId(instance),
				AppUtils.getDeviceInfo(null),
				ProfileFragment.currentUser.email,
				ProfileFragment.currentUser.cellPhone1,
				ProfileFragment.currentUser.password,
				AppUtils.getAndroidId(instance), appVersion);

		return LoginBackgroundTask.tryLogin(deviceInfo, instance, queueIfNotOnline);
	}

	/**
	 * Only messages starting with "#" are treated as changed credentials: the profile is cleared,
	 * the state becomes failed and the drawer shows the logged-out rows plus a failure row. Any
	 * other message, including an empty one, is ignored.
	 */
	public void handleServerError(String errorMessage) {
		if (instance == null) {
			return;
		}

		if (errorMessage.startsWith("#")) {
			ProfileFragment.currentUser = null;
			UserSession.clearProfile(this);
			connectionState = ConnectionState.failed;
			buildMenuItems();

			new AlertDialogEx.AlertDialogBuilder(instance).setTitle("خطا")
					.setMessage("به علت تغییر مشخصات کاربری، لطفا مجددا وارد سیستم شوید")
					.setCancelable(false).setPositiveButton("تائید", null)
					.create().show();
		}
	}

	/**
	 * Stores the difference between server and device time one field at a time. Example: server
	 * 10:05:30 and device 10:04:50 give hourOffset 0, minuteOffset 1 and secondOffset -20, which
	 * together make +40 s. timeOffsetSet is set only when the refresh loop has started, since
	 * delayHandler is null before then.
	 */
	public void setTimeOffset(Calendar calendarServer) {
		if (delayHandler != null) {
			timeOffsetSet = true;
		}

		Calendar calendarLocal = Calendar.getInstance();

		DateConverter.offset.yearOffset = calendarServer.get(Calendar.YEAR)
				- calendarLocal.get(Calendar.YEAR);
		DateConverter.offset.monthOffset = calendarServer.get(Calendar.MONTH)
				- calendarLocal.get(Calendar.MONTH);
		DateConverter.offset.dayOffset = calendarServer.get(Calendar.DAY_OF_MONTH)
				- calendarLocal.get(Calendar.DAY_OF_MONTH);
		DateConverter.offset.hourOffset = calendarServer.get(Calendar.HOUR_OF_DAY)
				- calendarLocal.get(Calendar.HOUR_OF_DAY);
		DateConverter.offset.minuteOffset = calendarServer.get(Calendar.MINUTE)
				- calendarLocal.get(Calendar.MINUTE);
		DateConverter.offset.secondOffset = calendarServer.get(Calendar.SECOND)
				- calendarLocal.get(Calendar.SECOND);
	}

	/**
	 * Saves the profile and reloads the cities if the list is empty. The connection state and
	 * drawer change only when runningOnUiThread is true, because views may be touched only from
	 * the UI thread.
	 */
	public void onLoggedIn(UserProfile profile, boolean runningOnUiThread, boolean refreshData) {
		ProfileFragment.currentUser = profile;
		UserSession.saveProfile(this, profile);

		refreshData();

		if (instance != null && runningOnUiThread) {
			connectionState = ConnectionState.connected;
			buildMenuItems();
		}
	}

	/**
	 * Appends in order and keeps duplicates. The static items list must exist already, which
	 * onCreate ensures.
	 */
	public void addItems(List<String> citiesList) {
		for (String item : citiesList) {
			items.add(item);
		}
	}

	/**
	 * Ignores the logo row and the status row. For other rows it parses lblCode as a MenuAction
	 * ordinal, so the adapter must write each row's ordinal there; text that is not a number
	 * throws.
	 */
	private class ItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			NavigationMenuItem item = visibleItems.get(position);

			if (item.getType() == MenuItemType.TopLogoItem
					|| item.getAction() == MenuAction.ConnectionStatus) {
				return;
			}

			TextView lblCode = (TextView) view.findViewById(R.id.lblCode);

			if (lblCode != null) {
				int code = Integer.valueOf(lblCode.getText().toString());

				MenuAction action = MenuAction.values()[code];

				navigateTo(action);
			}
		}
	}

	/**
	 * Example: installed 12, latest 14, minimum 13 gives a forced update with no negative button,
	 * where the positive button opens the store and closes the activity. With a minimum of 10 the
	 * dialog offers both buttons and leaves the activity open. With a latest of 12 or less nothing
	 * happens.
	 */
	public void checkForUpdate(final int latestVersionCode,
			final String versionName, final long releaseTime, int minVersionCode) {
		int currentVersionCode;

		try {
			currentVersionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;

			if (latestVersionCode > currentVersionCode) {
				String title, text;
				// Set before the dialog, so the update row stays in the drawer even if the user
				// declines.
				hasUpdate = true;
				buildMenuItems();

				final boolean force = currentVersionCode < minVersionCode;

				if (force) {
					title = "نصب نسخه جدید";
					text = "نسخه جدیدی از نرم افزار موجود می باشد.\n\nبعلت تغییرات زیاد در برنامه، لازم است حتما نسخه جدید را نصب نمائید.";
				} else {
					title = "بله";
					text = "نسخه جدیدی از نرم افزار موجود می باشد.\n\nهم اکنون آنرا دریافت می نمائید؟";
				}

				AlertDialogEx.AlertDialogBuilder builder = new AlertDialogEx.AlertDialogBuilder(
						MainActivity.this);

				builder.setMessage(text);

				builder.setCancelable(false);

				builder.setPositiveButton(title,
						new AlertDialogEx.AlertDialogClickListener() {
							@Override
							public void onClick(AlertDialogEx dialog, int which) {
								openStore(latestVersionCode, versionName,
										releaseTime, force);
							}
						});

				if (!force) {
					builder.setNegativeButton("خیر",
							new AlertDialogEx.AlertDialogClickListener() {
								@Override
								public void onClick(AlertDialogEx dialog,
										int which) {

								}
							});
				}

				builder.create().show();
			}
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the store page for this package. finish is true only for a forced update, so the
	 * activity closes and cannot be used without updating.
	 */
	private void openStore(final int latestVersionCode,
			final String versionName, final long releaseTime, boolean finish) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.renravo"));
		startActivity(intent);

		if (finish) {
			finish();
		}
	}

	/**
	 * Does nothing without a live activity. Once the list has entries, later calls make no
	 * request.
	 */
	public static void refreshData() {
		if (instance == null) {
			return;
		}

		if (items.size() == 0) {
			GetCitiesListTask.start(0, instance);
		}
	}

	/**
	 * Each request uses code 0, so every answer comes back here and asks for the next missing
	 * permission: storage, then phone state, then fine location. Storage is asked for only when
	 * neither storage permission is held.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode != -1) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Empty arrays answer a request that the platform cancelled because one is still open (as
		// in an activity recreated meanwhile); asking again at once would be cancelled again, without end.
		if (grantResults != null && grantResults.length == 0) {
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& android.support.v4.content.ContextCompat.checkSelfPermission(this,
						"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
				&& android.support.v4.content.ContextCompat.checkSelfPermission(this,
						"android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			android.support.v4.app.ActivityCompat
					.requestPermissions(MainActivity.this, new String[] {
							"android.permission.WRITE_EXTERNAL_STORAGE",
							"android.permission.READ_EXTERNAL_STORAGE" }, 0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& android.support.v4.content.ContextCompat.checkSelfPermission(this,
						"android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
			android.support.v4.app.ActivityCompat
					.requestPermissions(MainActivity.this, new String[] { "android.permission.READ_PHONE_STATE" }, 0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& android.support.v4.content.ContextCompat.checkSelfPermission(this,
						"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			android.support.v4.app.ActivityCompat
					.requestPermissions(MainActivity.this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 0);
		}
	}

	/**
	 * Request code 203 is passed on to ProfileFragment.instance. When the intro returns, the
	 * contact hint is shown after 5000 ms on the current instance.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 203) {
			ProfileFragment.instance.onActivityResult(requestCode, resultCode,
					data);
		} else if (requestCode == REQUEST_CODE_DEMO) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					new AlertDialogEx.AlertDialogBuilder(MainActivity.instance)

					.setTitle("ارتباط با ما")

					.setMessage("در هر زمان می توانید جهت ارتباط با ما و یا گزارش عملکرد نادرست برنامه و همچنین ارائه پیشنهادات و انتقادات از منوی \"تماس با ما\" اقدام نمائید.")

					.setCancelable(false)

					.setPositiveButton("بسیار خب", null)

					.create().show();
				}
			}, 5000);
		}
	}

	/**
	 * Static so the refresh loop and onCreate can request the server time through instance.
	 */
	public static void syncData() {
		GetServerDateTimeTask.start(instance);
	}

	public void onNotificationText(String notificationText) {

	}

	/**
	 * Deletes the log once it is over 102400 bytes, so it never grows much past that size. The
	 * logcat run dumps the current error-level buffer to that file and exits. currentVersionName
	 * holds the version code, or "u" when the lookup fails.
	 */
	private void dumpLogcat() {
		try {
			String currentVersionName = "u";

			try {
				currentVersionName = String.valueOf(getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}

			logPath = AppUtils.getLogFilePath();

			File outputFile = new File(logPath);

			// 100 KB
			if (outputFile.exists() && outputFile.length() > 100 * 1024) {
				outputFile.delete();
			}

			outputFile.createNewFile();

			// "-d" dumps and exits instead of following the log, "-f" names the output file, and
			// "*:E" keeps only error-level lines from all tags.
			String cmd = "logcat -d -f " + outputFile.getAbsolutePath()
					+ " *:E";

			Runtime.getRuntime().exec(cmd);

			Log.e("Program Version", currentVersionName);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Any role other than "Driver", including an empty one, is stored as disabledByDefault, which
	 * makes buildMenuItems show my trips instead of the trip management rows.
	 */
	public void saveUserRole(String role) {
		if (role.equals("Driver")) {

			PreferenceHelper.writeValue(this,
					PreferenceHelper.PreferenceKeys.userRoleKey,
					PreferenceHelper.PreferenceFlags.enabledByDefault,
					boolean.class.toString());

		} else {

			PreferenceHelper.writeValue(this,
					PreferenceHelper.PreferenceKeys.userRoleKey,
					PreferenceHelper.PreferenceFlags.disabledByDefault,
					boolean.class.toString());
		}
	}
	
}
