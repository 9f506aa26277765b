/*
 * Shows the details of one trip passed in through the intent extras "trip", "myTrip", "caller" and
 * "taskType", and lets the user manage favorites, request or cancel seats, and rate the driver.
 * onCreate fills every label from the TripInfo, chooses what driver and plate data to reveal based
 * on ProfileFragment.currentUser and the passenger status, and draws the plate with drawPlate. The
 * activity passes itself to the SOAP task classes, and the TripActionListener and callback methods
 * below update the screen and mutate trip when those tasks report back. The static instance is set
 * in onCreate and cleared in onDestroy, and most callbacks check it for null before touching
 * views. finishWithResult packs the trip's current state into the result intent and must run
 * before the activity finishes.
 */
package com.renravo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.alertdialogex.AlertDialogEx.AlertDialogBuilder;
import com.renravo.alertdialogex.AlertDialogEx.AlertDialogClickListener;
import com.renravo.database.FavoriteTripDatabase;
import com.renravo.model.MyTrip;
import com.renravo.model.NavigationMenuItem;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.model.TripSeatInfo;
import com.renravo.soap.ActionTask;
import com.renravo.soap.CancelRegisterAsPassengerTask;
import com.renravo.soap.GetTripInfoTask;
import com.renravo.soap.RegisterAsPassengerTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Implements TripActionListener so that the trip loading task can report start, success, failure
 * and loaded data through onTaskStarted, onTripLoadFinished, onTripLoadFailed and onTripsLoaded.
 */
public class TripInfoActivity extends Activity implements TripActionListener {
	/**
	 * The most recently created activity of this class. Dialogs and task callbacks use it as their
	 * context, and a null value tells the callbacks that the screen is gone. Opening an
	 * UPDATED_VERSION screen from onTripsLoaded points it at the new activity, and destroying
	 * either activity sets it to null.
	 */
	public static TripInfoActivity instance;
	/**
	 * Read from the "trip" extra and dereferenced throughout onCreate without a null check.
	 * onRequestSubmitted and onRequestCancelled change its passenger fields, and finishWithResult
	 * reports those fields back to the caller.
	 */
	public TripInfo trip;

	/**
	 * Set only when the launcher passes "myTrip". onCreate reads myTrip.rated when caller is
	 * MyTripsFragment, and finishWithResult adds RatedByPassenger only when it is non-null.
	 */
	MyTrip myTrip;
	ProgressBar progressBar;
	ImageView favoriteButton;
	ImageView mapButton;

	/**
	 * Controls whether the save button, the favorite state and the update check are used. See
	 * TripViewMode.
	 */
	TripViewMode taskType;
	Button registerButton;
	Button cancelRegisterButton;
	ImageView passengerAcceptedIcon;
	TextView messageLabel;
	LinearLayout registerPanel;
	/**
	 * Created by showPassengerRequestDialog and closed by dismissLoading once a task ends.
	 */
	Dialog requestDialog;
	ImageView callButton;

	/**
	 * Set when the user adds or removes the trip from favorites here. It is reported as
	 * FavoriteChanged only in SHOW and SHOW_AND_CHECK_FOR_UPDATE modes.
	 */
	boolean favoriteChanged = false;
	/**
	 * Simple class name of the fragment that opened this screen. onCreate calls equals on it
	 * directly, so the launching intent must supply it. onRequestCancelled also accepts null.
	 */
	String caller="";
	boolean passengerFlag = false;
	/**
	 * When true, a {@link TripInfoActivity} created in SHOW_AND_CHECK_FOR_UPDATE
	 * mode for a trip that is in the favorites requests the latest trip data
	 * from the server. It is reset to false once the trip is rendered.
	 */
	protected static boolean forceUpdate = false;

	@Override
	protected void onDestroy() {
		// Cleared before the superclass teardown so that tasks finishing later see null and skip
		// their UI work.
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The result intent has to be set before super.onBackPressed finishes the activity, or the
		// caller would not receive it.
		finishWithResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Any message, whatever its content, runs onCreate(null) again. That re-inflates the layout
	 * and rebuilds every view and listener from the same intent extras.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			onCreate(null);
		}
	};
	/**
	 * Passed between activities as its ordinal in the "taskType" int extra, so reordering or
	 * inserting constants changes how existing callers' values are read.
	 */
	public enum TripViewMode {
		/**
		 * The trip is shown as it is.
		 */
		SHOW,
		/**
		 * Like SHOW, but if the trip is in the favorites and forceUpdate is
		 * set, the trip is reloaded from the server. If it has changed, the
		 * user is offered a separate {@link TripInfoActivity} instance that
		 * shows the updated version.
		 */
		SHOW_AND_CHECK_FOR_UPDATE,
		/**
		 * Shows an updated version of a trip, with a save button that stores
		 * the changes in the Favorites list
		 */
		UPDATED_VERSION
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_info);
		instance = this;

		trip = getIntent().getParcelableExtra("trip");
		myTrip = getIntent().getParcelableExtra("myTrip");
		caller = getIntent().getStringExtra("caller");
			
		// The int extra indexes values() directly and defaults to SHOW when absent. A value
		// outside 0..2 throws ArrayIndexOutOfBoundsException.
		taskType = TripViewMode.values()[getIntent().getIntExtra("taskType", TripViewMode.SHOW.ordinal())]; 
		
		Button btnReturn = (Button) findViewById(R.id.btnReturn);
		final Button btnSaveChanges = (Button) findViewById(R.id.btnSaveChanges); 
		final ImageView imgDriver = (ImageView) findViewById(R.id.imgDriverImage);
		favoriteButton = (ImageView) findViewById(R.id.btnFavorite);
		mapButton = (ImageView) findViewById(R.id.btnMap);
		registerPanel = (LinearLayout) findViewById(R.id.layRegisterAsPassenger);
		
		final LinearLayout ratingPanel = (LinearLayout) findViewById(R.id.panelRating);

		final TextView lblToCity = (TextView) findViewById(R.id.lblTitleToCity);
		final TextView lblFromCity = (TextView) findViewById(R.id.lblTitleFromCity);
		final TextView lblFromDetail = (TextView) findViewById(R.id.lblFromDetail);
		final TextView lblToDetail = (TextView) findViewById(R.id.lblToDetail);
		final TextView lblMidWay = (TextView) findViewById(R.id.lblMidWay);
		final TextView lblDepartureDate = (TextView) findViewById(R.id.lblDepartureDate);
		final TextView lblDepartureTime = (TextView) findViewById(R.id.lblDepartureTime);
		final TextView lblLuggageType = (TextView) findViewById(R.id.lblLuggageType);
		final TextView lblCarType = (TextView) findViewById(R.id.lblCarType);

		final ImageView imgPlate = (ImageView) findViewById(R.id.imgPlate);
		final TextView lblCarNoA2 = (TextView) findViewById(R.id.lblCarNoA2);
		final TextView lblCarNoB1 = (TextView) findViewById(R.id.lblCarNoB1);
		final TextView lblCarNoC3 = (TextView) findViewById(R.id.lblCarNoC3);
		final TextView lblCarNoD2 = (TextView) findViewById(R.id.lblCarNoD2);

		final TextView lblDriverName = (TextView) findViewById(R.id.lblDriverName);
		final TextView lblDriverNationalId = (TextView) findViewById(R.id.lblDriverNationalId);
		final TextView lblDriverAge = (TextView) findViewById(R.id.lblDriverAge);
		final TextView lblDescription = (TextView) findViewById(R.id.lblDescription);
		final TextView lblSelfDescription = (TextView) findViewById(R.id.lblSelfDescription);
		final TextView lblContactDriver = (TextView) findViewById(R.id.lblContactDriver);
		final TextView lblWarningMessage = (TextView) findViewById(R.id.lblWarningMessage);
	
		registerButton = (Button) findViewById(R.id.btnRegisterAsPassenger);
		cancelRegisterButton = (Button) findViewById(R.id.btnCancelRegisterPassenger);
		final RatingBar rate = (RatingBar) findViewById(R.id.ratingBar);	
		final ImageView star2 = (ImageView) findViewById(R.id.imgStar2);
		final ImageView star3 = (ImageView) findViewById(R.id.imgStar3);
		final ImageView star4 = (ImageView) findViewById(R.id.imgStar4);
		final ImageView star5 = (ImageView) findViewById(R.id.imgStar5);


		// Starting at 0 makes the rating submit handler reject a submission until the user picks
		// at least one star.
		rate.setRating(0);
		callButton = (ImageView) findViewById(R.id.imgCall);
		// Opens the dialer with whatever text the contact label holds. The button is shown only
		// when that text starts with "0", so the status messages are never dialed.
		callButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+lblContactDriver.getText().toString()));
				try {
					startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {
					CustomToast.makeToast(instance, "خطا در شماره گیری", Toast.LENGTH_SHORT).show(); 
				}				  
			}
		});
		
		// When the trip has no ratings yet, a fixed rating of 2 is passed instead of trip.rate.
		if (trip.rateCount==0) {
			AppUtils.setRatingImages(star2, star3, star4, star5, (byte)2, R.drawable.ic_star_16_empty);
		}
		else AppUtils.setRatingImages(star2, star3, star4, star5, trip.rate, R.drawable.ic_star_16_empty);


		passengerAcceptedIcon = (ImageView) findViewById(R.id.imgPassengerAccepted);
		messageLabel = (TextView) findViewById(R.id.lblMessage);
		// Every passenger-related view starts hidden. Later branches reveal only the pieces that
		// apply to the current user and trip state.
		passengerAcceptedIcon.setVisibility(View.GONE);
		registerPanel.setVisibility(View.GONE);
		cancelRegisterButton.setVisibility(View.GONE);
		setMessage(null);
		
		progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		progressBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomToast.makeToast(instance, "در حال دریافت اطلاعات به روز این آگهی", Toast.LENGTH_SHORT, progressBar).show();
			}
		});

		// Only the updated-version screen offers saving. Without a logged-in user it shows a
		// non-cancelable notice, but the save button is still made visible.
		if (taskType == TripViewMode.UPDATED_VERSION) {
			btnSaveChanges.setVisibility(View.VISIBLE);

			if (ProfileFragment.currentUser == null) {
				new AlertDialogEx.AlertDialogBuilder(instance)
				.setTitle("باهمسفر")
				.setMessage("برای ثبت تغییرات این آگهی لازم است وارد سیستم شوید")
				.setCancelable(false)
				.setPositiveButton("تائید", null)
				.create().show(); 
			}
		} else if (ProfileFragment.currentUser != null) {			
		}

		imgDriver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
				// Removing "_thumb" from the URL turns the thumbnail address into the full-size
				// image address that the viewer receives.
				intent.putExtra("src", trip.userImage.replace("_thumb", ""));
				startActivity(intent);
			}
		});

		ScrollView sv = (ScrollView) findViewById(R.id.sv);

		// With no origin coordinates, or a latitude of exactly 0, there is nothing to map, so the
		// map button is removed.
		if (trip.fromLatLng == null || trip.fromLatLng.latitude == 0)
			mapButton.setVisibility(View.GONE);

		// Activity Loading Begins Here
		lblFromCity.setText(trip.fromCityName);
		lblToCity.setText(trip.toCityName);

		lblFromDetail.setText(trip.fromDetail);
		lblToDetail.setText(trip.toDetail);
		String[] midWayList = getResources().getStringArray(R.array.midway_types_array);
		// midWay indexes the midway types array, so any value outside 0..2 falls back to entry 0
		// instead of throwing.
		if (trip.midWay < 0 || trip.midWay > 2) 
			trip.midWay = 0;
		lblMidWay.setText(midWayList[trip.midWay]);
		lblDepartureDate.setText(DateUtils.formatDate(trip.departureTime) + " (" + DateUtils.DateConverter.getDayName(trip.departureTime)  + ")");
		lblDepartureTime.setText(DateUtils.DateConverter.formatTime(trip.departureTime,false));

		String[] luggageList = getResources().getStringArray(R.array.luggage_types_array);
		// luggageType indexes the resource array directly without a range check.
		lblLuggageType.setText(luggageList[trip.luggageType]);
		lblCarType.setText(trip.carType + " " + trip.color + "(مدل " + trip.model + ")");

		String no_a2 = "", no_b1 = "", no_c3 = "", no_d2 = "";
		// An 8-character plate is split into parts of 2, 1, 3 and 2 characters. For example,
		// "12A34567" gives "12", "A", "345" and "67". Any other length leaves all four parts
		// empty.
		if (trip.carNo != null && trip.carNo.length() == 8) {
			no_a2 = trip.carNo.substring(0, 2);
			no_b1 = trip.carNo.substring(2, 3);
			no_c3 = trip.carNo.substring(3, 6);
			no_d2 = trip.carNo.substring(6, 8);

			// Validating Car Plate
			try {

				// The a, c and d parts are parsed only as a check that they are numeric; the middle
				// character is not checked. On a NumberFormatException the plate labels keep their
				// layout text, while the split strings still reach drawPlate below.
				Integer.parseInt(no_a2);

				Integer.parseInt(no_c3);

				Integer.parseInt(no_d2);

				lblCarNoA2.setText(no_a2);
				lblCarNoB1.setText(no_b1);
				lblCarNoC3.setText(no_c3);
				lblCarNoD2.setText(no_d2);

			} catch (Exception e) { 
				e.getMessage();
			}
			
		}

		lblDriverAge.setText(Integer.toString(trip.age));
		lblDescription.setText(trip.description);

		lblDriverName.setText(trip.getShortName());
		// The national ID is masked by default. Only the owner and accepted-passenger branches
		// below replace it with the real value.
		lblDriverNationalId.setText("**********");
		
		lblSelfDescription.setText(trip.selfDescription);

		// Personal Information

		if (ProfileFragment.currentUser != null) {
			if (trip.ladiesOnly && ProfileFragment.currentUser.sex.toLowerCase().equals("m")) { 
				lblContactDriver.setText("سرویس ویژه بانوان");
				lblContactDriver.setTextColor(Color.RED);
				no_d2 = no_a2 = "**";
			} else if (ProfileFragment.currentUser.userId == trip.userId) {
				// current user is the owner of this trip
				lblDriverName.setText(trip.getFullName());
				lblContactDriver.setText(trip.getContactPhone());
				lblDriverNationalId.setText(trip.nationalId);
			} else if (AppUtils.isBeforeToday(trip.departureTime)) { 
				lblContactDriver.setText("منقضی شده");
				no_d2 = no_a2 = "**";
			} else if (!trip.isNowPassenger) {
				lblContactDriver.setText("مشاهده پس از درخواست همسفری");
				no_d2 = no_a2 = "**";
			} else {
				if (!trip.passengerAccepted) {
					lblContactDriver.setText("مشاهده پس از تائید راننده");
					no_d2 = no_a2 = "**";
				} else {
					lblDriverName.setText(trip.getFullName());
					lblDriverNationalId.setText(trip.nationalId);

					lblContactDriver.setText(trip.getContactPhone());
				}
			}
		} else {

			// No user logged in
			lblDriverName.setText(trip.getShortName());
			lblDriverNationalId.setText("برای مشاهده وارد سیستم شوید");
			lblContactDriver.setText("برای مشاهده وارد سیستم شوید");
			lblDriverNationalId.setTextColor(Color.RED);
			lblContactDriver.setTextColor(Color.RED);
			no_d2 = no_a2 = "**";
		}

		// Only an 8-character plate has the four parts to draw; otherwise the blank board stays.
		if (no_c3.length() == 3)
			drawPlate(no_a2, no_b1, no_c3, no_d2);
		
		// Only a real phone number from getContactPhone is expected to start with "0". Every
		// status message set above hides the call button.
		if (lblContactDriver.getText().toString().startsWith("0"))
			callButton.setVisibility(View.VISIBLE);
		else callButton.setVisibility(View.GONE);
		

		// Each seat entry becomes one row of price and description. See addSeatRows.
		if (trip.seats != null) {
			// Filling the rows
			this.addSeatRows(this, trip.seats);
		}


		final ImageView imgGirl = (ImageView) findViewById(R.id.imgLadiesOnly);
		final ImageView imgSmoke = (ImageView) findViewById(R.id.imgSmokeFree);
		final ImageView imgSong = (ImageView) findViewById(R.id.imgMusic);
		final ImageView imgCold = (ImageView) findViewById(R.id.imgCooler);
		final ImageView imgWarm = (ImageView) findViewById(R.id.imgHeater);
		final ImageView imgSleep = (ImageView) findViewById(R.id.imgRestTime);
		final ImageView imgPet = (ImageView) findViewById(R.id.imgPetsFree);
		final ImageView imgCellPhone = (ImageView) findViewById(R.id.imgCellPhoneVerified);
		final ImageView imgBankAccount = (ImageView) findViewById(R.id.imgBankAccountVerified);
		final ImageView imgIdentityCard = (ImageView) findViewById(R.id.imgIdCardVerified);
		final ImageView imgEmail = (ImageView) findViewById(R.id.imgEmailVerified);
		final ImageView imgSex = (ImageView) findViewById(R.id.imgSexVerified);
		final ImageView imgInstagram = (ImageView) findViewById(R.id.imgInstagramVerified);
		
		// Each amenity flag swaps its icon between the normal drawable and the "_no" variant. The
		// ladies-only icon is removed when the flag is off.
		if (!trip.ladiesOnly)
			imgGirl.setVisibility(View.GONE);

		if (trip.smokeFree)
			imgSmoke.setImageResource(R.drawable.smoke_free);
		else
			imgSmoke.setImageResource(R.drawable.smoke_free_no);

		if (trip.music)
			imgSong.setImageResource(R.drawable.music);
		else
			imgSong.setImageResource(R.drawable.music_no);

		if (trip.cooler)
			imgCold.setImageResource(R.drawable.cooler);
		else
			imgCold.setImageResource(R.drawable.cooler_no);

		if (trip.heater)
			imgWarm.setImageResource(R.drawable.heater);
		else
			imgWarm.setImageResource(R.drawable.heater_no);

		if (trip.restTime)
			imgSleep.setImageResource(R.drawable.rest_time);
		else
			imgSleep.setImageResource(R.drawable.rest_time_no);

		if (trip.petsFree)
			imgPet.setImageResource(R.drawable.pets_free);
		else
			imgPet.setImageResource(R.drawable.pets_free_no);		

		// One listener serves all seven amenity icons. It picks the message by comparing view
		// identity, and for toggled features the flag selects which of the two texts is shown.
		OnClickListener featureInfoClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String description="";
				if (v==imgGirl) 
					description = "سرویس ویژه بانوان می باشد و آقایان امکان استفاده از این سرویس را ندارند";
				else if (v==imgSmoke)
					description = (trip.smokeFree)?"کشیدن سیگار آزاد است":"سیگار ممنوع";
				else if (v==imgSong)
					description = (trip.music)?"سیستم صوتی سالم":"امکان استفاده از سیستم صوتی وجود ندارد";
				else if (v==imgCold)
					description = (trip.cooler)?"کولر سالم و در صورت گرمای هوا روشن میشود":"امکان استفاده از کولر وجود ندارد";
				else if (v==imgWarm)
					description = (trip.heater)?"بخاری سالم و در صورت برودت هوا روشن میشود":"امکان استفاده از بخاری وجود ندارد";
				else if (v==imgSleep)
					description = (trip.restTime)?"زمان استراحت، نماز و صرف غذا وجود خواهد داشت":"امکان توقف برای استراحت، نماز و یا صرف غدا وجود ندارد";
				else if (v==imgPet)
					description = (trip.petsFree)?"حمل حیوانات کوچک خانگی آزاد است. اما لطفا در صورت تمایل به حمل حیوانات، با راننده در مورد نوع آن هماهنگ نمائید":"حمل هر گونه حیوان ممنوع است";
				
				// A click from any other view leaves description empty, so nothing is shown.
				if (description.length()!=0)
					CustomToast.makeToast(instance, description, Toast.LENGTH_LONG).show();
			}
		};

		imgGirl.setOnClickListener(featureInfoClick);
		imgSmoke.setOnClickListener(featureInfoClick);
		imgSong.setOnClickListener(featureInfoClick);
		imgCold.setOnClickListener(featureInfoClick);
		imgWarm.setOnClickListener(featureInfoClick);
		imgSleep.setOnClickListener(featureInfoClick);
		imgPet.setOnClickListener(featureInfoClick);

		// Each verification badge stays visible only when its flag is true.
		if (trip.cellPhoneVerified == false)
			imgCellPhone.setVisibility(View.GONE);
	
		if (trip.bankAccountVerified == false)
			imgBankAccount.setVisibility(View.GONE);
	
		if (trip.idCardVerified == false)
			imgIdentityCard.setVisibility(View.GONE);
		
		if (trip.emailVerified == false)
			imgEmail.setVisibility(View.GONE);
						
		
		imgSex.setVisibility(View.GONE);
		// The sex badge appears only for a verified female driver. trip.sex must not be null here.
		if (trip.sex.equals("F") && trip.sexVerified) {
			imgSex.setVisibility(View.VISIBLE);
		}
		
		imgInstagram.setVisibility(View.GONE);
		if (trip.instagramVerified)
			imgInstagram.setVisibility(View.VISIBLE);
		
		// A URL that contains "img=&" carries no image, so a bundled avatar is chosen: the woman
		// avatar when the URL contains "sex=f" in any case, the man avatar otherwise. Otherwise
		// Glide loads the full-size image, and the view is fixed at 150dp square.
		if (trip.userImage.contains("img=&")) { 
			if (trip.userImage.toLowerCase().contains("sex=f"))
				imgDriver.setImageResource(R.drawable.user_woman_driver_72);
			else
				imgDriver.setImageResource(R.drawable.user_man_driver_72);
			AppUtils.setScaledImage(instance, null, imgDriver, 150);
		} else {
			RequestOptions opt = new RequestOptions();
			opt.dontAnimate();

	
			com.bumptech.glide.Glide.with(this).load(trip.userImage.replace("_thumb","")).apply(opt).into(imgDriver);

			imgDriver.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 150), AppUtils.dpToPx(this, 150)));
			
		}
		
		
		// The stored favorite is overwritten by trip.id with the updated trip shown here. The
		// result intent is set before finish so the caller receives it; the screen finishes once
		// the user has seen the confirmation.
		btnSaveChanges.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Overwrites the stored favorite with the updated data under the same trip id.
				FavoriteTripDatabase.instance.updateTrip(trip.id, trip);
				finishWithResult(Activity.RESULT_OK);	

				new AlertDialogEx.AlertDialogBuilder(instance)
				.setTitle("باهمسفر")
				.setMessage("آگهی مورد نظر به روز شد")
				.setCancelable(false)
				.setPositiveButton("تائید", new AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
						finish();
					}
				})
				.create().show();				
			}
		});

		// Sets the result before finishing so the caller sees favorite and passenger changes.
		btnReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult(Activity.RESULT_OK);
				finish();
			}
		});

		// Favorite state and the update check apply only in the two SHOW modes. The update fetch
		// runs only for trips already stored as favorites and only while forceUpdate is set.
		if (taskType == TripViewMode.SHOW || taskType == TripViewMode.SHOW_AND_CHECK_FOR_UPDATE) {
			if (FavoriteTripDatabase.instance.getTrip(trip.id) != null) {
				// Time to check if the trip is updated
				if (taskType == TripViewMode.SHOW_AND_CHECK_FOR_UPDATE && forceUpdate) {
					// This activity is passed as the listener. onTripsLoaded later compares the
					// first returned trip with the one shown.
					GetTripInfoTask.start(trip.id, this);
				}
				setFavoriteState(true);
			} else {
				setFavoriteState(false);
			}
		}
		// Starts MapActivity with the origin, destination and optional waypoints, showing the wait
		// dialog first. Request code 802 is sent both as an extra and as the request code.
		mapButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TripInfoActivity.instance, MapActivity.class);
				intent.putExtra("fromLat", trip.fromLatLng.latitude);
				intent.putExtra("fromLng", trip.fromLatLng.longitude);
				intent.putExtra("toLat", trip.toLatLng.latitude);
				intent.putExtra("toLng", trip.toLatLng.longitude);
				if (trip.wayPoints!=null && trip.wayPoints.length()>0) {
					intent.putExtra("wayPoints", trip.wayPoints);
				}
				
				intent.putExtra("toLng", trip.toLatLng.longitude);
				WaitDialog.showWaitDialog(TripInfoActivity.instance, null);

				intent.putExtra("requestCode", 802);
				startActivityForResult(intent, 802);
			}
		});

		// Add or remove this trip to favorites
		favoriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the Boolean that setFavoriteState stored, and it reflects whether the
				// trip is currently a favorite.
				boolean isEnabled = (Boolean) v.getTag();
				if (isEnabled) { // the favorite button is enabled
					AlertDialogEx.AlertDialogBuilder builder = new AlertDialogBuilder(
							TripInfoActivity.instance);
					builder.setMessage("آیا از حذف این آگهی از لیست برگزیده ها اطمینان دارید؟");
					builder.setCancelable(false);
					builder.setPositiveButton("بله", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							// Removal happens only after the user confirms. Adding, in the else
							// branch, happens at once.
							FavoriteTripDatabase.instance.deleteTrip(trip.id);
							setFavoriteState(false);
							favoriteChanged = true;
							
							AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
									TripInfoActivity.instance);
							a.setTitle("باهمسفر");
							a.setMessage("این آگهی از لیست برگزیده ها حذف گردید.");
							a.setCancelable(false);
							a.setPositiveButton("تائید", null);
							a.create().show();
						}
					});

					builder.setNegativeButton("خیر", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
						}
					});

					final AlertDialogEx alert = builder.create();
					alert.show();
					
				} else { // its disabled,fill it
					FavoriteTripDatabase.instance.insertTrip(trip);
					setFavoriteState(true);
					favoriteChanged = true;
					
					AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
							TripInfoActivity.instance);
					a.setTitle("باهمسفر");
					a.setMessage("این آگهی به لیست برگزیده ها اضافه شد.\n\n"
							+ "این لیست از منوی اصلی برنامه قابل دسترسی است.");
					a.setCancelable(false);
					a.setPositiveButton("تائید", null);
					a.create().show();
				}
			}
		});

		// Registration controls appear only for trips departing today or later, for logged-in
		// users who are neither the trip owner nor a male user on a ladies-only trip. Existing
		// passengers get the cancel button and a status message, and others get the register
		// panel.
		if (!AppUtils.isBeforeToday(trip.departureTime)) {
			if (ProfileFragment.currentUser != null) {
				if (ProfileFragment.currentUser.userId != trip.userId
						&& !(trip.ladiesOnly && ProfileFragment.currentUser.sex.toLowerCase().equals("m"))) {
					if (trip.isNowPassenger) {
						cancelRegisterButton.setVisibility(View.VISIBLE);
						if (trip.passengerAccepted) {
							passengerAcceptedIcon.setVisibility(View.VISIBLE);
							setMessage("درخواست " + Integer.toString(trip.passengerSeatCount) + " صندلی توسط راننده تائید شد");

						} else {
							setMessage(Integer.toString(trip.passengerSeatCount) + " صندلی درخواست شده\n\nمنتظر تائید راننده");
						}
					}
					else registerPanel.setVisibility(View.VISIBLE);
				}
			} else {
				setMessage("برای رزرو صندلی، وارد حساب خود شوید یا ثبت نام کنید");
			}

		}

		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order. A missing profile image (both image URLs empty) is handled
				// first, then the lack of both ID card and bank account verification. Only a user
				// who passes both checks reaches the seat request dialog.
				if (ProfileFragment.currentUser.imageUrlTemp.equals("") && ProfileFragment.currentUser.imageUrl.equals("")) {
					new AlertDialogBuilder(instance)
					.setTitle("توجه")
					.setMessage("جهت درخواست رزرو سفر لازم است تصویر پروفایل خود را وارد نموده یا اصلاح نمائید.\n\n" +
								"مایل به ثبت تصویر پروفایل هستید؟")
					.setCancelable(false)
					.setNegativeButton("انصراف", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {

						}
					})
					.setPositiveButton("ثبت تصویر پروفایل", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							// Finishes this screen before switching MainActivity to the profile
							// page. pendingAction tells the profile page which section to open.
							TripInfoActivity.instance.finish();
							ProfileFragment.pendingAction = ProfileFragment.ProfileAction.ProfilePhoto;
							MainActivity.instance.navigateTo(NavigationMenuItem.MenuAction.Profile);
						}
					}).create().show();
				} else if (!ProfileFragment.currentUser.idCardVerified
						&& !ProfileFragment.currentUser.bankAccountVerified) {
					// Please provide your valid Identity card photo or Bank
					// Card number
					new AlertDialogEx.AlertDialogBuilder(instance)
					.setTitle("باهمسفر")
					.setMessage("لطفا یکی از موارد زیر را جهت احراز هویت خود از طریق منوی پروفایل ثبت نمائید:\n\n" +
							"* تصویر کارت ملی\n" +
							"* شماره 16 رقمی کارت بانکی متعلق به شخص شما"
					)
					.setCancelable(false)
					.setNegativeButton("انصراف", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
						}
					})
					.setPositiveButton("ثبت موارد خواسته شده", new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							TripInfoActivity.instance.finish();
							ProfileFragment.pendingAction = ProfileFragment.ProfileAction.Identity;
							MainActivity.instance.navigateTo(NavigationMenuItem.MenuAction.Profile);
						}
					})
					.create().show();
				} 
				else {
					showPassengerRequestDialog();		
				}
			}
		});

		cancelRegisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An accepted passenger must first acknowledge a warning dialog and then confirm
				// in the same dialog that a pending passenger sees directly.
				if (trip.passengerAccepted) {
	    			new AlertDialogBuilder(instance).
					setTitle("توجه").
					setMessage("انصراف های متعدد در حالیکه راننده شما را تائید کرده است، " +
							"می تواند حساب کاربری شما را بد نام کند.").
					setCancelable(false).
					setPositiveButton("تائید",new AlertDialogClickListener() {
						@Override
						public void onClick(AlertDialogEx dialog, int which) {
							AlertDialogBuilder builder =
							new AlertDialogBuilder(instance).
							setTitle("باهمسفر").
							setMessage("آیا از انصراف از درخواست خود اطمینان دارید؟").
							setCancelable(false).
							setNegativeButton("خیر", null).
							setPositiveButton("ادامه",new AlertDialogClickListener() {

								@Override
								public void onClick(AlertDialogEx dialog, int which) {

									// The contact label is reset right away, without waiting for
									// the server. onRequestCancelled resets the rest of the state,
									// and the 200 ms sleep blocks the thread that runs this click
									// handler.
									CancelRegisterAsPassengerTask.start(trip.id, instance);
									lblContactDriver.setText("مشاهده بعد از درخواست همسفری");
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							});
							AlertDialogEx alert2 = builder.create();
							alert2.show();

						}
					}).create().show();
				}
				else {
				
				AlertDialogBuilder builder =
				new AlertDialogBuilder(instance).
				setTitle("باهمسفر").
				setMessage("آیا از انصراف از درخواست خود اطمینان دارید؟").
				setCancelable(false).
				setNegativeButton("خیر", null).
				setPositiveButton("ادامه",new AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
						CancelRegisterAsPassengerTask.start(trip.id, instance);
						lblContactDriver.setText("مشاهده بعد از درخواست همسفری");
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
				AlertDialogEx alert = builder.create();
				alert.show();
				}
			}
		});
		
		// The rating panel stays hidden unless the screen was opened from MyTripsFragment for a
		// finished, unrated trip whose departure is inside the AppUtils.isWithinWindow range.
		ratingPanel.setVisibility(View.GONE);

		// Calls equals on caller, so a missing "caller" extra throws here.
		if (caller.equals(SearchFragment.class.getSimpleName())) { 
			// Nothing Changes
		} else if (caller.equals(FavoritesFragment.class.getSimpleName())) {  
			// Nothing Changes
		} else if (caller.equals(MyTripsFragment.class.getSimpleName())) { 
			if (myTrip.rated) {
				// already rated				
				ratingPanel.setVisibility(View.GONE);
			}
			else if (myTrip.done && AppUtils.isWithinWindow(trip.departureTime)) { 				
				// show rating options
				ratingPanel.setVisibility(View.VISIBLE);
			} else {
				ratingPanel.setVisibility(View.GONE);
			}			
		}
		Button btnSubmitRating = (Button) findViewById(R.id.btnSubmitRating);
		btnSubmitRating.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Casting to byte drops any fraction, so 3.5 stars is sent as 3 and 0.5 stars
				// becomes 0, which is rejected below.
				final byte rateByPassenger = (byte)((RatingBar) findViewById(R.id.ratingBar)).getRating();
				// validations
				if (rateByPassenger<1)
				{
					AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
							TripInfoActivity.instance);
					a.setTitle("باهمسفر");
					a.setMessage("لطفا ابتدا امتیاز مسافر را از 1 تا 5 ستاره مشخص نمائید.");
					a.setPositiveButton("تائید", null);
					a.create().show();
				}
				else {
					final String rateDescription = ((EditText) findViewById(R.id.txtRateDescription)).getText().toString().trim();
				
					// The work handed to ActionTask checks connectivity, then sends a
					// "PassengerRateDriver" SOAP request with the passenger id, trip id, rate and
					// trimmed description, and wraps the error message and value into an
					// ActionTask.Result.
					ActionTask.TaskAction task = new ActionTask.TaskAction() {
						@Override
						public ActionTask.Result run() {
							if (!NetworkUtils.isConnected(TripInfoActivity.instance)) {
								return new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");
							}
							
							org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("PassengerRateDriver");
							SoapClient.addParameter(request, "passengerId", Long.valueOf(myTrip.passengerId), long.class);
							SoapClient.addParameter(request, "tripId", Long.valueOf(trip.id), Integer.class);
							SoapClient.addParameter(request, "rate", Integer.valueOf(rateByPassenger), Integer.class);
							SoapClient.addParameter(request, "description", rateDescription, String.class);
							SoapResult sr = SoapClient.invoke(request);

							ActionTask.Result r = new ActionTask.Result(sr.errorMessage, sr.value);
							
							// A value starting with "$" triggers MainActivity.runSyncCheck(false).
							// If that returns true the same request is sent once more. Otherwise
							// the result is replaced with a message asking the user to sign out
							// and back in.
							if (sr != null && sr.value!=null && sr.value.toString().startsWith("$")) {
								if (MainActivity.runSyncCheck(false)) {
									// try again
									sr = SoapClient.invoke(request);
									r = new ActionTask.Result(sr.errorMessage, sr.value);
								}
								else {
									sr = new SoapResult("لطفا از حساب کاربری خود خارج شده و مجددا وارد شوید");
									r = new ActionTask.Result(sr.errorMessage, sr.value);
								}
							}
							
							return r;
						}				
					};				
	
					ActionTask.SuccessCallback onSuccess = new ActionTask.SuccessCallback() {
	
						@Override
						public void onSuccess(ActionTask.Result successResult) {
							// The task can finish after the activity is destroyed, and instance is
							// null then. rated is set and the panel hidden only when the server
							// answered "OK"; after an error the panel stays for another try.
							if (instance != null) {
								if (successResult.data.toString().equals("OK")) {
									ratingPanel.setVisibility(View.GONE);
									myTrip.rated = true;
									AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
											TripInfoActivity.instance);
									a.setTitle("باهمسفر");
									a.setMessage("با تشکر از نظر شما");
									a.setCancelable(false);
									a.setPositiveButton("تائید", null);
									a.create().show();
								}
								else {
									// Any answer other than "OK" loses its first character, and
									// the rest is URL-decoded as UTF-8. For example, "$Bad%20rate"
									// is shown as "Bad rate".
									String errorMessage = successResult.data.toString().substring(1);
									try {
										errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									
									AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
											TripInfoActivity.instance);
									a.setTitle("خطا");
									a.setMessage(errorMessage);
									a.setCancelable(false);
									a.setPositiveButton("تائید", null);
									a.create().show();
								}
							}																
						}
					};
					
					ActionTask.ErrorCallback onError = new ActionTask.ErrorCallback() {
	
						@Override
						public void onError(final ActionTask.Result errorResult) {
							
						}
					};
					
					// Runs the rating task with this activity as context. The two nulls fill
					// optional parameters, and the final string is a label for the task.
					ActionTask.start(TripInfoActivity.instance, 
							task, 
							onSuccess, 
							onError, 
							null, null, "SendRating for passenger");

				}
			}
		});
		
		
		// Reseting Scrollview Position To The Top
		AppUtils.scrollToTop(sv);
		
		passengerAcceptedIcon.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomToast.makeToast(instance, "درخواست شما مورد تائید راننده قرار گرفته", Toast.LENGTH_LONG, passengerAcceptedIcon).show();  
			}
		});
		
		// Clearing the static flag stops a later onCreate, from the handler or from the
		// updated-version screen, from starting another fetch for the same trip.
		forceUpdate = false; // forcing new tasks won't be allowed once the trip
								// is rendered here
	}

	/**
	 * Builds the seat request form as a translucent dialog with no title bar. It offers a
	 * seat-count spinner and an optional comment, and sends the request only after a second
	 * confirmation.
	 */
	private void showPassengerRequestDialog() {

		requestDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);		
		requestDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestDialog.setContentView(R.layout.dialog_passenger_request);
		requestDialog.setTitle("فرم رزرو صندلی");
		requestDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		final Spinner spCount = (Spinner) requestDialog.findViewById(R.id.spPassengerCount);

		final CheckBox chkRequestComment = (CheckBox) requestDialog.findViewById(R.id.chkRequestComment);
		final TextView txtRequestComment = (TextView) requestDialog.findViewById(R.id.txtRequestComment);
		chkRequestComment.setChecked(false);
		txtRequestComment.setVisibility(View.GONE);		

		// The comment field is shown only while the checkbox is ticked, and its text is dropped on
		// submit when the box is unticked.
		chkRequestComment.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (chkRequestComment.isChecked())
					txtRequestComment.setVisibility(View.VISIBLE);
				else txtRequestComment.setVisibility(View.GONE);
			}
		});
		
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCount.setAdapter(spAdapter);
		// Offers 1 through trip.seatCount. For example, a seatCount of 3 gives "1", "2", "3". With
		// a seatCount of 0 the spinner is empty.
		for (int i = 1; i <= trip.seatCount; i++)
			spAdapter.add(Integer.toString(i));
		spAdapter.notifyDataSetChanged();
		spCount.setSelection(0);
		
		requestDialog.show();

		final Button btnRegisterAsPassenger = (Button) requestDialog.findViewById(R.id.btnRegisterAsPassenger);
		final Button btnCancelDialog = (Button) requestDialog.findViewById(R.id.btnCancel);

		btnCancelDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestDialog.cancel();
			}
		});

		btnRegisterAsPassenger.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialogBuilder(instance).
				setTitle("باهمسفر").
				setMessage("درخواست رزرو سفر ثبت گردد؟").
				setCancelable(false).
				setNegativeButton( "انصراف", null).
				setPositiveButton("ادامه",new AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
						String comment = txtRequestComment.getText().toString().trim();
						if (!chkRequestComment.isChecked()) comment = "";
						// The spinner position is zero-based, so position 0 requests 1 seat. An
						// empty spinner reports position -1, which yields 0 seats.
						byte seats = (byte) (spCount.getSelectedItemPosition()+1);										
						// instance is passed so the task can report back. onRequestSubmitted,
						// dismissLoading and showError are this activity's UI responses.
						RegisterAsPassengerTask.start(trip.id, seats, comment, instance);

					}
				}).create().show();
			}
		});
	}

	/**
	 * Stores the state both as the icon and as a Boolean tag that the favorite click handler reads
	 * back. It then rebuilds the main menu, so MainActivity.instance must exist.
	 */
	private void setFavoriteState(boolean isEnabled) {
		if (isEnabled == true) {
			favoriteButton.setImageResource(R.drawable.ic_favorite_enabled);
			favoriteButton.setTag(true);
		} else {
			favoriteButton.setImageResource(R.drawable.ic_favorite_disable);
			favoriteButton.setTag(false);
		}
		MainActivity.instance.buildMenuItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Adds one horizontal row per seat entry to the seats container. Each row has a fixed 130dp
	 * price cell and a description cell that fills the remaining width.
	 */
	private void addSeatRows(Activity act, List<TripSeatInfo> seats) {

		// Referencing the busket to put the rows inside it
		LinearLayout laySeatsContainer = (LinearLayout) act.findViewById(R.id.laySeatsContainer);

		// And generating rows dynamically based on the given listSeatInfo

		for (TripSeatInfo seatInfo : seats) {
			LinearLayout rowLayout = newRowLayout(laySeatsContainer);
			rowLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			rowLayout.setPadding(4, 4, 4, 4);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);

			// adding row to the main busket
			laySeatsContainer.addView(rowLayout);

			// TextViews
			TextView newCell = newCellText(rowLayout);
			newCell.setEms(10);
			newCell.setBackgroundResource(R.drawable.editbox_background);
			// Filling the cell with content and aesthetics
			newCell.setText(AppUtils.formatNumber(seatInfo.price/10)+" تومان");
			newCell.setTextColor(getResources().getColor(
					R.color.default_edit_color));
					
			// Defining width for this cell
			ViewGroup.LayoutParams cellLayout = new ViewGroup.LayoutParams(AppUtils.dpToPx(this, 130),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			newCell.setLayoutParams(cellLayout);
			rowLayout.addView(newCell);

			// --------------
			newCell = newCellText(rowLayout);
			newCell.setEms(10);
			newCell.setBackgroundResource(R.drawable.editbox_background);
			// Filling the cell with content and aesthetics
			newCell.setText(seatInfo.desc);
			newCell.setTextColor(getResources().getColor(
					R.color.default_edit_color));
			// Defining width for this cell
			cellLayout = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
			newCell.setLayoutParams(cellLayout);
			rowLayout.addView(newCell);
		} 
	}

	/**
	 * Creates the view with the parent's context. The caller sets the layout parameters.
	 */
	private LinearLayout newRowLayout(View parent) {
		return new LinearLayout(parent.getContext());

	}

	private TextView newCellText(View parent) {
		return new TextView(parent.getContext());

	}

	@Override
	public void onTaskStarted(AsyncTask task) {
		// Shown while the trip is refetched. Tapping it shows a toast about loading the latest
		// version of this trip.
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTripLoadFinished(long tripId) {
		// Ignores callbacks for other trip ids and callbacks that arrive after onDestroy.
		if (instance != null) {
			if (tripId == trip.id) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTripLoadFailed(long tripId, String message) {
		if (instance != null) {
			if (tripId == trip.id) {
				CustomToast.makeToast(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onTripsLoaded(TripList tripList) {
		
		// Acts only while the screen is alive and when the first returned trip has the same id as
		// the one shown.
		if (instance != null && tripList!=null && tripList.trips.size() > 0 && tripList.trips.get(0).id==this.trip.id ) 
		{
			final TripInfo updatedTrip = tripList.trips.get(0);
			
			// If the trip has changed, offer to show the updated version
			// in a separate trip info activity
			if (!trip.isSameTrip(updatedTrip)) {
				AlertDialogEx.AlertDialogBuilder builder = new AlertDialogEx.AlertDialogBuilder(
						instance);
				builder.setMessage("این آگهی تغییر نموده است.\nآیا علاقه مند به مشاهده تغییرات هستید؟");
				builder.setCancelable(false);
				builder.setPositiveButton("بله", new AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
						Intent intent = new Intent(instance, TripInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("trip", updatedTrip);
						bundle.putString("caller", caller);
						bundle.putInt("taskType", TripViewMode.UPDATED_VERSION.ordinal());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				builder.setNegativeButton("خیر", new AlertDialogClickListener() {
					@Override
					public void onClick(AlertDialogEx dialog, int which) {
					}
				});
				final AlertDialogEx alert = builder.create();
				alert.show();				
			}			
		}		
	}

	// Callbacks --------------------------------------------------------------
	// when an operation is taking time
	public void showTask(AsyncTask task) {
		WaitDialog.showWaitDialog(this, task);
	}

	// hides the wait dialog and the request dialog
	public void dismissLoading() {
		// Closes both the wait dialog and, if it was opened, the seat request form, since a
		// finished request no longer needs either.
		if (instance != null) {
			WaitDialog.dismissWaitDialog();
			if (requestDialog!=null)
				requestDialog.dismiss();
		}
	}

	// Display an alert dialog to show an error message
	public void showError(String message) {
		if (instance != null) {
			AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
					instance);
			a.setTitle("خطا");
			a.setMessage(message);
			a.setCancelable(false);
			a.setPositiveButton("تائید", null);
			a.create().show();
		}
	}

	/**
	 * Switches the screen to the pending-request state and records the seat count on trip.
	 * finishWithResult then reports IsNowPassenger and PassengerSeatCount to the caller.
	 */
	public void onRequestSubmitted(byte countOfSeats) {
		if (instance != null) {
			registerPanel.setVisibility(View.GONE);
			cancelRegisterButton.setVisibility(View.VISIBLE);

			trip.isNowPassenger = true; 
			trip.passengerSeatCount = countOfSeats;
			setMessage(Integer.toString(trip.passengerSeatCount) + " صندلی درخواست شده\n\nمنتظر تائید راننده");
			AppUtils.scrollToTop( ( (ScrollView) instance.findViewById(R.id.sv) ) );			

			AlertDialogEx.AlertDialogBuilder b = new AlertDialogEx.AlertDialogBuilder(
					instance);
			b.setTitle("باهمسفر");
			b.setMessage("درخواست رزرو شما ثبت گردید.\n\nمنتظر تیک تائید راننده در بالای همین صفحه باشید.\n\n"+
					"پس از تائید راننده، شماره تماس و سایر مشخصات وی در همین صفحه برای شما قابل مشاهده خواهد بود.\n\n" + 
					"وضعیت تائید درخواست خود را از طریق منوی \"سفرهای من\" پیگیری نمائید.");
			b.setCancelable(false);
			b.setPositiveButton("تائید", null);
			b.create().show();
		}
	}

	public void attachTask(AsyncTask task) {
		WaitDialog.showWaitDialog(this, task);
	}

	public void hideLoading() {
		if (instance != null) {
			WaitDialog.dismissWaitDialog();
		}
	}

	public void showErrorWithAck(String message) {
		if (instance != null) {
			AlertDialogEx.AlertDialogBuilder a = new AlertDialogEx.AlertDialogBuilder(
					instance);
			a.setTitle("خطا");
			a.setMessage(message);
			a.setCancelable(false);
			a.setPositiveButton("تائید", new AlertDialogClickListener() {
				@Override
				public void onClick(AlertDialogEx dialog, int which) {

				}
			});
			a.create().show();
		}
	}

	// when registering cancel is fully done on the server
	public void onRequestCancelled() {
		if (instance != null) {
			trip.isNowPassenger = false;
			trip.passengerSeatCount = 0;
			if (caller==null || caller.equals(SearchFragment.class.getSimpleName())) { 
				// nothing needs to be refreshed
			} else if (caller.equals(MyTripsFragment.class.getSimpleName())) {
				// Only the MyTrips list is refreshed, through its static instance, which must
				// exist when caller names that fragment.
				MyTripsFragment.instance.reload();
			} else if (caller.equals(AlertsFragment.class.getSimpleName())) {
				// no need to re-load
			}
			
			AlertDialogEx.AlertDialogBuilder b = new AlertDialogEx.AlertDialogBuilder(instance);
			b.setTitle("باهمسفر");
			b.setMessage("درخواست سفر شما لغو گردید");
			b.setCancelable(false);
			b.setPositiveButton("تائید", new AlertDialogClickListener() {
				@Override
				public void onClick(AlertDialogEx dialog, int which) {
					registerPanel.setVisibility(View.VISIBLE);
					passengerAcceptedIcon.setVisibility(View.GONE);
					cancelRegisterButton.setVisibility(View.GONE);
					setMessage(null);		
					
				}
			});
			b.create().show();
		}
	}

	/**
	 * Only sets the result and does not finish. Every caller either finishes afterwards or calls
	 * super.onBackPressed, which finishes.
	 */
	protected void finishWithResult(int resultCode) {
		Intent intent = new Intent();
		intent.putExtra("tripInfoID", trip.id);

		// The updated-version screen always reports FavoriteChanged as false, because its save
		// button updates the stored trip without touching this flag.
		if ((taskType == TripViewMode.SHOW || taskType == TripViewMode.SHOW_AND_CHECK_FOR_UPDATE) && favoriteChanged) {
			intent.putExtra("FavoriteChanged", true);
		} else {
			intent.putExtra("FavoriteChanged", false);
		}

		intent.putExtra("IsNowPassenger", trip.isNowPassenger);
		intent.putExtra("PassengerSeatCount", trip.passengerSeatCount);
		if (myTrip!=null) {
			intent.putExtra("RatedByPassenger", myTrip.rated);
		}
		
		setResult(resultCode, intent);
	}

	@Override
	public Context getHostContext() {
		return this;
	}

	/**
	 * Null and empty text both hide the label, so setMessage(null) is how the status message is
	 * cleared.
	 */
	private void setMessage(String text) { 
		if (text==null  || text.equals("")) {
			messageLabel.setVisibility(View.GONE);
		}
		else {
			messageLabel.setText(text);
			messageLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the display's scale factor. For example, 2.0 doubles every pixel coordinate and text
	 * size used by drawPlate.
	 */
	public static float getDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	// Draws the plate parts a2, b1, c3 and d2 on the plate image
	private void drawPlate(String a2, String b1, String c3, String d2) {
		
		Rect boundsA1 = new Rect();
		Rect boundsA2 = new Rect();
		Rect boundsB = new Rect();
		Rect boundsC1 = new Rect();
		Rect boundsC2 = new Rect();
		Rect boundsC3 = new Rect();
		Rect boundsD1 = new Rect();
		Rect boundsD2 = new Rect();
		
		float ratio =  getDensity(this);
		
		Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		digitPaint.setColor(Color.BLACK);
		digitPaint.setTextSize(100*ratio);
		digitPaint.setTypeface(AppUtils.getTrafficTypeface(getAssets()));

		Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		letterPaint.setColor(Color.BLACK);
		letterPaint.setTextSize(90*ratio);
		letterPaint.setTypeface(AppUtils.getTrafficTypeface(getAssets()));

		Paint lastPairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lastPairPaint.setColor(Color.BLACK);
		lastPairPaint.setTextSize(95*ratio);
		lastPairPaint.setTypeface(AppUtils.getTrafficTypeface(getAssets()));

		Bitmap bmpOriginal =  BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_plate_board);
		// Canvas can only draw into a mutable bitmap, so the decoded board is copied as mutable
		// before drawing.
		Bitmap bmp = bmpOriginal.copy(Bitmap.Config.RGB_565, true);
		Canvas canvas = new Canvas(bmp);

		// Measures each glyph on its own so that its ink width and left bearing can be used for
		// centering.
		digitPaint.getTextBounds(a2, 0, 1, boundsA1);
		digitPaint.getTextBounds(a2, 1, 2, boundsA2);

		// The middle glyph uses its own, smaller paint and a higher baseline (85 against 95), and
		// the last two digits use lastPairPaint with baseline 105.
		letterPaint.getTextBounds(b1, 0, b1.length(), boundsB);

		digitPaint.getTextBounds(c3, 0, 1, boundsC1);
		digitPaint.getTextBounds(c3, 1, 2, boundsC2);
		digitPaint.getTextBounds(c3, 2, 3, boundsC3);
		lastPairPaint.getTextBounds(d2, 0, 1, boundsD1);
		lastPairPaint.getTextBounds(d2, 1, 2, boundsD2);

		// x = center*ratio - width/2 - left. For example, at ratio 2 a glyph 40 wide with left
		// bearing 4 starts at 184 - 20 - 4 = 160, so its ink is centered on 184.
		canvas.drawText(a2.substring(0, 1), 92*ratio - (boundsA1.right - boundsA1.left)
				/ 2 - boundsA1.left, 95 * ratio, digitPaint);
		
		canvas.drawText(a2.substring(1, 2), 148*ratio - (boundsA2.right - boundsA2.left)
				/ 2 - boundsA2.left, 95 * ratio, digitPaint);
		

		canvas.drawText(b1, 222* ratio - (boundsB.right - boundsB.left)
				/ 2 - boundsB.left, 85 * ratio, letterPaint);
	

		
		canvas.drawText(c3.substring(0, 1), 300*ratio - (boundsC1.right - boundsC1.left)
				/ 2 - boundsC1.left, 95 * ratio, digitPaint);
		
		canvas.drawText(c3.substring(1, 2), 361*ratio - (boundsC2.right - boundsC2.left)
				/ 2 - boundsC2.left, 95 * ratio, digitPaint);
		
		canvas.drawText(c3.substring(2, 3), 422*ratio - (boundsC3.right - boundsC3.left)
				/ 2 - boundsC3.left, 95 * ratio, digitPaint);
	

		canvas.drawText(d2.substring(0, 1), 492*ratio - (boundsD1.right - boundsD1.left)
				/ 2 - boundsD1.left, 105 * ratio, lastPairPaint);
	

		canvas.drawText(d2.substring(1, 2), 556*ratio - (boundsD2.right - boundsD2.left)
				/ 2 - boundsD2.left, 105 * ratio, lastPairPaint);
		

		ImageView myImageView = (ImageView) findViewById(R.id.imgPlate);
		// Scales the drawn board to the intrinsic size of the drawable the plate view currently
		// holds, without filtering.
		myImageView.setImageBitmap(Bitmap.createScaledBitmap(bmp,
				myImageView.getDrawable().getIntrinsicWidth(),
				myImageView.getDrawable().getIntrinsicHeight(), false));
	}

}
