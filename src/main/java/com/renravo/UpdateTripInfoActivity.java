/*
 * Drives a form for a trip listing in three modes, chosen by the "taskType" intent extra:
 * read-only display, edit of an existing trip, or a new entry. A new entry may be prefilled from a
 * template, either as given or reversed as a return trip. onCreate binds the views, fills them
 * from the incoming TripInfo, and wires listeners that raise hasChanges and keep the weekday, time
 * and seat widgets in step; in display mode it then locks every control. The save button runs a
 * chain of checks that stops at the first failure, builds a NewTripData with an optional repeat
 * schedule, and after confirmation hands it to RegisterTripTask or EditTripTask. showSaving,
 * hideSaving, showErrorDialog and showResultDialog are public hooks for the save step, and
 * showResultDialog returns the saved trip to the caller through finishWithTrip.
 */
package com.renravo;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renravo.Tools.AppUtils;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.DateUtils;
import com.renravo.adapter.SpinnerStringAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.NewTripData;
import com.renravo.model.SeatOption;
import com.renravo.model.TripInfo;
import com.renravo.model.TripInfoRepeatTemplate;
import com.renravo.model.TripSeatInfo;
import com.renravo.soap.EditTripTask;
import com.renravo.soap.RegisterTripTask;
import com.renravo.solardatepicker.SolarDatePicker;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * All form state lives in instance fields shared by the anonymous listeners built in onCreate. The
 * static repeatTemplate is the only value shared across instances.
 */
@SuppressWarnings("deprecation")
public class UpdateTripInfoActivity extends Activity
{
	/**
	 * Mode of the form, read in onCreate from the integer "taskType" extra by ordinal, so the
	 * constant order is part of the contract with callers: 0 is SHOW, 1 EDIT, 2 NEW. A missing
	 * extra falls back to SHOW.
	 */
	public static enum TaskType
	{
		SHOW,
		EDIT,
		NEW
	}
	
	CheckBox ladiesOnlyCheck;
	CheckBox smokeFreeCheck;
	CheckBox musicCheck;
	CheckBox coolerCheck;
	CheckBox heaterCheck;
	CheckBox restTimeCheck;
	CheckBox petsFreeCheck;
	
	CheckBox repeatCheck;
	/**
	 * Each weekday icon keeps its on/off state as a Boolean in its view tag. setWeekdays and the
	 * click listeners write that tag, and the save handler reads it to build the seven-character
	 * pattern, Saturday first.
	 */
	ImageView saturdayIcon;
	ImageView sundayIcon;
	ImageView mondayIcon;
	ImageView tuesdayIcon;
	ImageView wednesdayIcon;
	ImageView thursdayIcon;
	ImageView fridayIcon;
	TextView repeatLabel;
	LinearLayout repeatMainPanel;
	LinearLayout repeatPanel;
	/**
	 * Shown only while the matching weekday is on; these panels hold the separate Thursday and
	 * Friday departure times.
	 */
	LinearLayout thursdayPanel;
	LinearLayout fridayPanel;
	
	ImageView ladiesOnlyIcon;
	ImageView smokeFreeIcon;
	ImageView musicIcon;
	ImageView coolerIcon;
	ImageView heaterIcon;
	ImageView restTimeIcon;
	ImageView petsFreeIcon;
	
	ScrollView scrollView;
	TaskType taskType;
	/**
	 * Trip passed in the "trip" extra, null for a blank or template-based entry; its id is what
	 * EditTripTask receives on save.
	 */
	TripInfo trip;
	/**
	 * Optional source trip from the "template" extra, copied into a fresh TripInfo when no trip is
	 * given.
	 */
	TripInfo template;
	/**
	 * Shared by the layout's first price field and every added row's price field, so one toast
	 * logic covers all price inputs.
	 */
	TextWatcher priceWatcher;
	LinearLayout chargePanel;
	TextView creditLabel;
	LinearLayout creditPanel;
	TextView chargeLabel;
	AutoCompleteTextView fromCity;
	AutoCompleteTextView toCity;
	ImageView chooseFromMapButton;
	TextView fromDetail;
	TextView toDetail;
	TextView dateLabel;
	SolarDatePicker departureDate;
	TextView departureTime;
	TextView thursdayTime;
	TextView fridayTime;
	Spinner luggageType;
	Spinner daysCount;
	Spinner midWay;
	TextView description;
	boolean useDefaults = false;
	/**
	 * Self-reference used by listeners and dialogs. onDestroy clears it, and the delayed
	 * return-trip notice and the public result hooks check it for null so they do nothing once the
	 * screen is gone.
	 */
	UpdateTripInfoActivity activity = null;
	/**
	 * From "requestReturnTrip". It makes the template's origin and destination swap, reverses the
	 * waypoints, and leaves the departure times to be chosen again.
	 */
	boolean returnTrip = false;
	/**
	 * Seat rows in screen order: the first comes from the layout, later ones from addSeatRow. The
	 * save handler reads each row's description, count and price from child indexes 0, 1 and 2.
	 */
	List<LinearLayout> seatRows = new ArrayList<LinearLayout>();
	/**
	 * Once true, changing the main departure time no longer copies into that day's field, so a
	 * per-day time the user picked is kept.
	 */
	boolean thursdayTimeEdited = false;
	boolean fridayTimeEdited = false;
	/**
	 * Raised by every date-change callback; while it is false, toggling repeat moves the date to a
	 * default.
	 */
	boolean dateEdited = false;
	/**
	 * Raised by the text, selection and check listeners and cleared at the end of onCreate; while
	 * true, leaving through the return button or back asks for confirmation.
	 */
	boolean hasChanges = false;
	/**
	 * From "updateAll". In EDIT mode it edits the whole repeat series, which locks the start date,
	 * period and repeat toggle and requires the trip's repeatTemplate to be non-null.
	 */
	boolean updateAllRepeats = false;
	LatLng fromLocation = null;
	LatLng toLocation = null;
	/**
	 * Pipe-separated waypoint string exchanged with MapActivity; it may be empty.
	 */
	String wayPoints = null;
	
	/**
	 * Static, so it outlives this instance and is shared by all instances in the process. Each
	 * save attempt resets it and sets it when repeat is on; showResultDialog reads it to word the
	 * return-trip offer and to attach the schedule to the returned trip.
	 */
	static TripInfoRepeatTemplate repeatTemplate = null;
	
	@Override
	protected void onDestroy()
	{
		// Clears the self-reference only while it still points to this instance.
		if (this.activity == this)
		{
			this.activity = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_trip_info);
		activity = this;
		
		// Keeps the keyboard hidden on entry even though fromCity takes focus below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.trip = getIntent().getParcelableExtra("trip");
		// The mode is decoded by ordinal, so an int outside 0 to 2 from a caller throws here.
		this.taskType = TaskType.values()[getIntent().getIntExtra("taskType", TaskType.SHOW.ordinal())];
		this.updateAllRepeats = getIntent().getBooleanExtra("updateAll", false);
		this.returnTrip = getIntent().getBooleanExtra("requestReturnTrip", false);
		this.template = getIntent().getParcelableExtra("template");
		
		this.creditPanel = (LinearLayout) findViewById(R.id.layCredit);
		this.creditLabel = (TextView) findViewById(R.id.lblCredit);
		this.chargePanel = (LinearLayout) findViewById(R.id.layCharge);
		this.chargeLabel = (TextView) findViewById(R.id.lblCharge);
		this.fromCity = (AutoCompleteTextView) findViewById(R.id.txtFromCity);
		this.fromCity.requestFocus();
		this.toCity = (AutoCompleteTextView) findViewById(R.id.txtToCity);
		this.chooseFromMapButton = (ImageView) findViewById(R.id.imgChooseFromMap);
		this.fromDetail = (TextView) findViewById(R.id.txtFromDetail);
		this.toDetail = (TextView) findViewById(R.id.txtToDetail);
		this.departureDate = (SolarDatePicker) findViewById(R.id.btnDepartureDate);
		this.dateLabel = (TextView) findViewById(R.id.lblDateLabel);
		this.departureTime = (TextView) findViewById(R.id.txtDepartureTime);
		this.thursdayTime = (TextView) findViewById(R.id.txtDepartureTimeThursdays);
		this.fridayTime = (TextView) findViewById(R.id.txtDepartureTimeFridays);
		((ImageView) findViewById(R.id.imgMapSnapShot)).setVisibility(View.GONE);
		
		this.repeatCheck = (CheckBox) findViewById(R.id.chkRepeat);
		this.saturdayIcon = (ImageView) findViewById(R.id.imgSaturday);
		this.sundayIcon = (ImageView) findViewById(R.id.imgSunday);
		this.mondayIcon = (ImageView) findViewById(R.id.imgMonday);
		this.tuesdayIcon = (ImageView) findViewById(R.id.imgTuesday);
		this.wednesdayIcon = (ImageView) findViewById(R.id.imgWednesday);
		this.thursdayIcon = (ImageView) findViewById(R.id.imgThursday);
		this.fridayIcon = (ImageView) findViewById(R.id.imgFriday);
		// Each weekday icon toggles its Boolean tag on click, and its image follows the new state.
		// A null tag counts as off, so a first click turns the day on.
		this.saturdayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_saturday_en);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_saturday_dis);
				}
			}
		});
		this.sundayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_sunday_en);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_sunday_dis);
				}
			}
		});
		this.mondayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_monday_en);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_monday_dis);
				}
			}
		});
		this.tuesdayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_tuesday_en);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_tuesday_dis);
				}
			}
		});
		this.wednesdayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_wednesday_en);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_wednesday_dis);
				}
			}
		});
		this.thursdayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				// Thursday also shows or hides its own departure-time panel along with the toggle.
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_thursday_en);
					thursdayPanel.setVisibility(View.VISIBLE);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_thursday_dis);
					thursdayPanel.setVisibility(View.GONE);
				}
			}
		});
		this.fridayIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView dayIcon = (ImageView) v;
				
				dayIcon.setTag((dayIcon.getTag() == null ? true : (! ((Boolean) dayIcon.getTag()).booleanValue())));
				// Friday likewise shows or hides its own departure-time panel.
				if ((Boolean)dayIcon.getTag())
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_friday_en);
					fridayPanel.setVisibility(View.VISIBLE);
				}
				else
				{
					dayIcon.setImageResource(R.drawable.ic_weekday_friday_dis);
					fridayPanel.setVisibility(View.GONE);
				}
			}
		});
		this.repeatLabel = (TextView) findViewById(R.id.lblRepeat);
		this.repeatMainPanel = (LinearLayout) findViewById(R.id.panelRepeatMain);
		this.repeatPanel = (LinearLayout) findViewById(R.id.panelRepeat);
		this.thursdayPanel = (LinearLayout) findViewById(R.id.panelThursdays);
		this.fridayPanel = (LinearLayout) findViewById(R.id.panelFridays);
		this.luggageType = (Spinner) findViewById(R.id.spLuggageType);
		this.daysCount = (Spinner) findViewById(R.id.spDaysCount);
		this.midWay = (Spinner) findViewById(R.id.spMidWay);
		this.description = (TextView) findViewById(R.id.txtDescription);
		this.ladiesOnlyCheck = (CheckBox) findViewById(R.id.chkLadiesOnly);
		this.smokeFreeCheck = (CheckBox) findViewById(R.id.chkSmokeFree);
		this.musicCheck = (CheckBox) findViewById(R.id.chkMusic);
		this.coolerCheck = (CheckBox) findViewById(R.id.chkCooler);
		this.heaterCheck = (CheckBox) findViewById(R.id.chkHeater);
		this.restTimeCheck = (CheckBox) findViewById(R.id.chkRestTime);
		this.petsFreeCheck = (CheckBox) findViewById(R.id.chkPetsFree);
		
		this.ladiesOnlyIcon = (ImageView) findViewById(R.id.imgLadiesOnly);
		this.smokeFreeIcon = (ImageView) findViewById(R.id.imgSmokeFree);
		this.musicIcon = (ImageView) findViewById(R.id.imgMusic);
		this.coolerIcon = (ImageView) findViewById(R.id.imgCooler);
		this.heaterIcon = (ImageView) findViewById(R.id.imgHeater);
		this.restTimeIcon = (ImageView) findViewById(R.id.imgRestTime);
		this.petsFreeIcon = (ImageView) findViewById(R.id.imgPetsFree);
		
		Button returnButton = (Button) findViewById(R.id.btnReturn);
		Button saveButton = (Button) findViewById(R.id.btnSave);
		Button addSeatRowButton = (Button)findViewById(R.id.btnAddNewSeatRow);
		LinearLayout fareGuideLayout=(LinearLayout)findViewById(R.id.btnFareGuide);
		// Opens MapActivity with whatever coordinates and waypoints are already known, so the map
		// starts from the current route.
		this.chooseFromMapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, MapActivity.class);
				
				if (fromLocation != null)
				{
					intent.putExtra("fromLat", fromLocation.latitude);
					intent.putExtra("fromLng", fromLocation.longitude);
				}
				
				if (toLocation != null)
				{
					intent.putExtra("toLat", toLocation.latitude);
					intent.putExtra("toLng", toLocation.longitude);
				}
				
				if (wayPoints != null && wayPoints.length() > 0)
				{
					intent.putExtra("wayPoints", wayPoints);
				}
				
				// Display mode uses request code 802, which onActivityResult ignores, so browsing
				// the map cannot change a shown trip; editable modes use 801. The code is also
				// passed as an extra.
				int requestCode = ((taskType == TaskType.SHOW) ? 802 : 801);
				WaitDialog.showWaitDialog(activity, null);				
				intent.putExtra("requestCode", requestCode);
				
				startActivityForResult(intent, requestCode);
			}
		});
		// Shows a fixed guidance dialog about choosing the fare; the link itself is hidden in
		// display mode.
		fareGuideLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialogEx.AlertDialogBuilder(activity)
				.setTitle("راهنمای تعیین نرخ کرایه")
				.setMessage("جهت داشتن شانس بالاتر در یافتن همسفر و در راستای اهداف سامانه راهیار "
						+ "( کاهش هزینه های سفر )،"
						+ " میزان کرایه را کمی کمتر از نرخ های عادی هر مسیر تعیین نمائید. "
						+ "بدیهیست آگهی های سفرهای با نرخ های بسیار بالا توسط کارشناسان راهیار حذف خواهند شد.\n\n"
						+ "جهت سفرهای بین شهری نرخ را در حدود و یا کمتر از کرایه اتوبوس ها و جهت سفرهای داخل شهری، نرخی کمی کمتر از تاکسیها "
						+ "را در نظر بگیرید.\n\n"
						+ "آگهی دهندگان سفرهای رایگان به مرور از امتیازات ویژه ای برخوردار خواهند شد.", -1)
				.setCancelable(true)
				.setPositiveButton("بسیار خب", null)
				.create()
				.show();
				
			}
		});
		
		this.scrollView = (ScrollView) findViewById(R.id.sv);
		
		// A trip may be marked ladies-only only when the current user's sex field equals "f",
		// ignoring case. This needs ProfileFragment.currentUser to be set before the screen opens.
		if (! ProfileFragment.currentUser.sex.toLowerCase().equals("f"))
		{
			this.ladiesOnlyCheck.setEnabled(false);
		}		
		
		// Registers the layout's own first seat row, so the save loop and the six-row limit both
		// count it.
		this.seatRows.add(((LinearLayout)findViewById(R.id.laySeatsFirstRow)));
		// The default departure date is tomorrow; a loaded trip or template overrides it below.
		this.departureDate.setDate(DateUtils.DateConverter.daysFromToday(1));
		
		// City suggestions are attached near the end of onCreate, and only in editable modes.
		ArrayAdapter cityAdapter = MainActivity.createItemsAdapter(this);
		
		this.priceWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Empty text is skipped, so deleting every digit shows no toast. Otherwise the
				// number is parsed and shown formatted with the currency word; for example, typing
				// 25000 toasts the formatted 25000.
				if (s.length() > 0)
				{
					int price = Integer.parseInt(s.toString());
					
					CustomToast.makeToast(activity, AppUtils.formatNumber(price) + " تومان", Toast.LENGTH_SHORT, description).show();
				}
			}
		};
		
		// The repeat panel starts hidden and is shown only when a schedule is loaded or the repeat
		// box is checked.
		this.repeatPanel.setVisibility(View.GONE);
		
		List<String> lTypes = Arrays.asList(this.getResources().getStringArray(R.array.luggage_types_array));
		List<String> dCounts = Arrays.asList(this.getResources().getStringArray(R.array.days_count_array));
		List<String> mWays = Arrays.asList(this.getResources().getStringArray(R.array.midway_types_array));
		SpinnerStringAdapter lTypeAdapter = new SpinnerStringAdapter(this.activity, lTypes);
		SpinnerStringAdapter dCountsAdapter = new SpinnerStringAdapter(this.activity, dCounts);
		SpinnerStringAdapter mWayAdapter = new SpinnerStringAdapter(this.activity, mWays);
		
		
		// The default pattern turns Saturday to Wednesday on and Thursday and Friday off, which
		// hides both per-day time panels. It also gives every weekday tag a Boolean before the
		// save handler casts them.
		setWeekdays("1111100");
		this.luggageType.setAdapter(lTypeAdapter);
		this.daysCount.setAdapter(dCountsAdapter);
		this.midWay.setAdapter(mWayAdapter);
		
		
		// Position 0 is the no-period choice; the save handler rejects it when repeat is on.
		this.daysCount.setSelection(0);
		
		if (this.taskType == TaskType.SHOW)
		{
			if (this.trip != null)
			{
				// In display mode, a trip without start coordinates, or with a start latitude of
				// exactly 0, has its map panel hidden.
				if (this.trip.fromLatLng == null || this.trip.fromLatLng.latitude == 0)
				{
					(((LinearLayout) findViewById(R.id.panelMap))).setVisibility(View.GONE);
				}
			}
		}
		
		// Because && binds tighter than ||, this branch runs for an EDIT or SHOW trip, or whenever
		// a template is present in any mode. When both a trip and a template are present, the trip
		// wins.
		if ((this.taskType == TaskType.EDIT || this.taskType == TaskType.SHOW) && this.trip != null || this.template != null)
		{
			TripInfo t = this.trip;
			
			if (this.trip == null && this.template != null)
			{
				// Builds a new TripInfo from the template, copying its coordinates into new LatLng
				// objects.
				t = new TripInfo();
				
				if (! this.returnTrip)
				{
					t.fromCityName = this.template.fromCityName;
					t.fromLatLng = new LatLng(this.template.fromLatLng.latitude, this.template.fromLatLng.longitude);
					t.toCityName = this.template.toCityName;
					t.toLatLng = new LatLng(this.template.toLatLng.latitude, this.template.toLatLng.longitude);
					t.fromDetail = this.template.fromDetail;
					t.toDetail = this.template.toDetail;
					t.wayPoints = this.template.wayPoints;
					// A plain copy keeps the template's route and clock time, but sets the date to
					// yesterday before it is given to the date picker.
					Calendar depTime = DateUtils.DateConverter.daysFromToday(-1);
					depTime.set(Calendar.HOUR_OF_DAY, this.template.departureTime.get(Calendar.HOUR_OF_DAY));
					depTime.set(Calendar.MINUTE, this.template.departureTime.get(Calendar.MINUTE));
					t.departureTime = depTime;
				}
				else
				{
					// Return trip: origin and destination swap places, along with their details
					// and coordinates.
					t.toCityName = this.template.fromCityName;
					t.toLatLng = new LatLng(this.template.fromLatLng.latitude, this.template.fromLatLng.longitude);
					t.fromCityName = this.template.toCityName;
					t.fromLatLng = new LatLng(this.template.toLatLng.latitude, this.template.toLatLng.longitude);
					t.toDetail = this.template.fromDetail;
					t.fromDetail = this.template.toDetail;
					t.wayPoints = this.template.wayPoints;
					if (t.wayPoints != null)
					{
						// Reverses the pipe-separated waypoints so the route runs backwards; for
						// example, "A|B|C" becomes "C|B|A", and a single waypoint stays as it is.
						String[] wpts = this.template.wayPoints.split("\\|");
						if (wpts.length > 0)
						{
							t.wayPoints = wpts[wpts.length - 1];
						}
						for (int i = wpts.length - 2; i >= 0; i --)
						{
							t.wayPoints += "|" + wpts[i];
						}
					}
					// Cloned, so later changes to t's Calendar do not reach the template's
					// Calendar.
					t.departureTime = (Calendar) this.template.departureTime.clone();
					
					// Only the period, first departure and weekly pattern are carried over. The
					// Thursday and Friday times are not, and a return trip does not show them
					// anyway.
					if (this.template.repeatTemplate != null)
					{
						t.repeatTemplate = new TripInfoRepeatTemplate();
						t.repeatTemplate.daysCount = this.template.repeatTemplate.daysCount;
						t.repeatTemplate.firstDepartureTime = this.template.repeatTemplate.firstDepartureTime;
						t.repeatTemplate.weeklyPattern = this.template.repeatTemplate.weeklyPattern;
					}
				}
				
				// Seat list, luggage, description, features and midway choice are copied the same
				// way in both directions. The seat list reference is shared, not copied.
				t.seatCount = this.template.seatCount;
				t.luggageType = this.template.luggageType;
				t.description = this.template.description;
				t.seats = this.template.seats;
				t.ladiesOnly = this.template.ladiesOnly;
				t.smokeFree = this.template.smokeFree;
				t.music = this.template.music;
				t.cooler = this.template.cooler;
				t.heater = this.template.heater;
				t.restTime = this.template.restTime;
				t.petsFree = this.template.petsFree;
				t.midWay = this.template.midWay;
			}
			
			if (this.taskType == TaskType.SHOW)
			{
				fareGuideLayout.setVisibility(View.GONE);
			}
			
			this.fromCity.setText(t.fromCityName);
			// The trip or template must carry both coordinates, since the LatLng copies read them
			// directly.
			this.fromLocation = new LatLng(t.fromLatLng.latitude, t.fromLatLng.longitude);
			this.toCity.setText(t.toCityName);
			this.toLocation = new LatLng(t.toLatLng.latitude, t.toLatLng.longitude);
			this.fromDetail.setText(t.fromDetail);
			this.toDetail.setText(t.toDetail);
			this.wayPoints = t.wayPoints;
			this.departureDate.setDate(t.departureTime);
			// For a return trip the copied time is not written into the field, so the user picks a
			// new time before the save check on its five-character form.
			if (! this.returnTrip)
			{
				this.departureTime.setText(DateUtils.DateConverter.formatTime(t.departureTime, false));
			}
			this.luggageType.setSelection(t.luggageType);
			
			if (this.taskType == TaskType.EDIT)
			{
				// Whole-series edit: both per-day flags are raised, so a new main time will not
				// overwrite the series' own Thursday and Friday times, and the fields that define
				// the series are locked. The time and date shown come from the series' first
				// departure, not from this occurrence.
				if (this.updateAllRepeats)
				{
					this.thursdayTimeEdited = true;
					this.fridayTimeEdited = true;
					
					this.departureDate.setEnabled(false);
					this.daysCount.setEnabled(false);
					this.repeatCheck.setEnabled(false);
					
					this.departureTime.setText(DateUtils.DateConverter.formatTime(t.repeatTemplate.firstDepartureTime, false));
					this.departureDate.setDate(t.repeatTemplate.firstDepartureTime);
				}
				else
				{
					// Editing one occurrence hides the repeat controls completely. repeatCheck
					// stays unchecked, so saving produces a single trip.
					this.repeatMainPanel.setVisibility(View.GONE);
					this.repeatPanel.setVisibility(View.GONE);
				}
			}
			
			// Restores the repeat schedule in any mode other than EDIT, or in a whole-series edit.
			// setChecked runs before the checkbox listener is attached, so the listener's date and
			// panel logic does not fire here.
			if ((this.taskType != TaskType.EDIT || this.updateAllRepeats) && t.repeatTemplate != null)
			{
				this.repeatCheck.setChecked(true);
				this.dateLabel.setText("شروع از تاریخ");
				this.repeatPanel.setVisibility(View.VISIBLE);
				
				// Maps the stored period to a spinner position, the reverse of the save handler's
				// switch: 7→1, 14→2, 28→3, 56→4, 84→5, 175→6. Any other value leaves position 0,
				// which a save with repeat on rejects.
				if (t.repeatTemplate.daysCount == 7)
				{
					this.daysCount.setSelection(1);
				}
				else if (t.repeatTemplate.daysCount == 14)
				{
					this.daysCount.setSelection(2);
				}
				else if (t.repeatTemplate.daysCount == 28)
				{
					this.daysCount.setSelection(3);
				}
				else if (t.repeatTemplate.daysCount == 56)
				{
					this.daysCount.setSelection(4);
				}
				else if (t.repeatTemplate.daysCount == 84)
				{
					this.daysCount.setSelection(5);
				}
				else if (t.repeatTemplate.daysCount == 175)
				{
					this.daysCount.setSelection(6);
				}
				
				setWeekdays(t.repeatTemplate.weeklyPattern);
				this.departureDate.setDate(t.repeatTemplate.firstDepartureTime);
				if (! this.returnTrip)
				{
					this.thursdayTime.setText(t.repeatTemplate.thursdaysDepartureTime);
					this.fridayTime.setText(t.repeatTemplate.fridaysDepartureTime);
				}
			}
			
			this.midWay.setSelection(t.midWay);
			this.description.setText(t.description);
			
			// The first seat fills the layout's own row, and each further seat gets a new row.
			// Prices are stored at ten times the entered unit, so a stored 50000 shows as 5000.
			if (t.seats != null)
			{
				if (t.seats.size() > 0)
				{
					TextView seatDesc = ((TextView)findViewById(R.id.txtSeatDescription));
					TextView custCount = ((TextView)findViewById(R.id.txtSeatCount));
					TextView price = ((TextView)findViewById(R.id.txtSeatPrice));
					
					TripSeatInfo seat0 = t.seats.get(0);
					seatDesc.setText(seat0.desc);
					custCount.setText(String.valueOf(seat0.count));
					price.setText(String.valueOf(seat0.price / 10));
					
					for (int i = 1; i < t.seats.size(); i ++)
					{
						TripSeatInfo seat = t.seats.get(i);
						
						this.addSeatRow(seat.price, seat.count, seat.desc);
					}
				}
			}
			
			if (this.returnTrip)
			{
				// The notice that everything was autofilled appears 1.5 s after onCreate, unless the
				// form has been left by then.
				Handler repeatHandler = new Handler();
				
				repeatHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The callback can run after the activity is destroyed or is finishing;
						// the guard keeps a dialog from being attached to a closed window.
						if (activity == null || activity.isFinishing())
							return;

						new AlertDialogEx.AlertDialogBuilder(activity)
							.setTitle("راهیار")
							.setMessage("توجه مهم: همه گزینه ها برای مسیر برگشت، بصورت اتوماتیک پر شده اند.\n\nلطفا قبل از ثبت نهایی مسیر بازگشت، از صحیح بودن کلیه مقادیر اطمینان یابید.")
							.setCancelable(false)
							.setPositiveButton("بسیار خب", null)
							.create()
							.show();
					}					
				}, 1500);
				
			}
			
			// A return trip with a loaded schedule opens the repeat panel and relabels the date
			// field as a start date.
			if (this.returnTrip && this.repeatCheck.isChecked())
			{
				this.dateLabel.setText("شروع از تاریخ");
				this.repeatPanel.setVisibility(View.VISIBLE);
				
				// Calendar numbers Sunday 1 through Saturday 7, so modulo 7 gives Saturday 0,
				// Sunday 1 and so on up to Friday 6, matching the weekly pattern's index order.
				int dow = departureDate.getSelectedCalendar().get(Calendar.DAY_OF_WEEK) % 7;
				
				onDepartureDateChanged(dow, departureDate.getSelectedCalendar());
			}
			
			// Feature boxes are set before their listener is attached, so these calls neither
			// raise hasChanges nor swap the matching icons.
			this.ladiesOnlyCheck.setChecked(t.ladiesOnly);
			this.smokeFreeCheck.setChecked(t.smokeFree);
			this.musicCheck.setChecked(t.music);
			this.coolerCheck.setChecked(t.cooler);
			this.heaterCheck.setChecked(t.heater);
			this.restTimeCheck.setChecked(t.restTime);
			this.petsFreeCheck.setChecked(t.petsFree);
		}
		else
		{
			if (this.useDefaults)
			{
				this.fromCity.setText("تهران");
				this.fromLocation = MapActivity.defaultLocation;
				this.toCity.setText("کرج");
				this.toLocation = MapActivity.defaultLocation;
				this.fromDetail.setText("مسیر1");
				this.toDetail.setText("مسیر2");
				this.wayPoints = "";
				this.departureDate.setDate(DateUtils.DateConverter.daysFromToday(1));
				this.departureTime.setText("18:00");
				this.thursdayTime.setText("12:00");
				this.fridayTime.setText("14:00");
				this.luggageType.setSelection(2);
				this.midWay.setSelection(0);
				this.description.setText("توضیح");
			}
		}
		
		((TextView)findViewById(R.id.txtSeatPrice)).addTextChangedListener(this.priceWatcher);
		
		// One watcher marks any text edit as a change. It is added after the fields are filled, so
		// the initial values do not count.
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				hasChanges = true;
			}
		};
		
		this.fromCity.addTextChangedListener(textWatcher);
		this.fromCity.addTextChangedListener(textWatcher);
		this.toCity.addTextChangedListener(textWatcher);
		this.fromDetail.addTextChangedListener(textWatcher);
		this.toDetail.addTextChangedListener(textWatcher);
		this.departureDate = (SolarDatePicker) findViewById(R.id.btnDepartureDate);
		this.departureTime.addTextChangedListener(textWatcher);
		this.thursdayTime.addTextChangedListener(textWatcher);
		this.fridayTime.addTextChangedListener(textWatcher);
		this.luggageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Skips the first selection callback, which the spinner delivers after its initial
			// layout, so only later picks mark a change.
			boolean initialSelection = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (! this.initialSelection)
				{
					hasChanges = true;
				}
				
				this.initialSelection = false;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		this.midWay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			boolean initialSelection = true;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (! this.initialSelection)
				{
					hasChanges = true;
				}
				
				this.initialSelection = false;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		this.description.addTextChangedListener(textWatcher);
		
		this.repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked)
			{
				// Turning repeat on opens the schedule panel and relabels the date as a start
				// date. Unless the user already chose a date, the start becomes today before noon
				// and tomorrow from noon on; for example, 11:30 gives today and 12:00 gives
				// tomorrow.
				if (checked)
				{
					repeatPanel.setVisibility(View.VISIBLE);
					int dow = departureDate.getSelectedCalendar().get(Calendar.DAY_OF_WEEK) % 7;
					
					onDepartureDateChanged(dow, departureDate.getSelectedCalendar());
					dateLabel.setText("شروع از تاریخ");
					if (! dateEdited)
					{
						if (DateUtils.DateConverter.daysFromToday(0).get(Calendar.HOUR_OF_DAY) < 12)
						{
							departureDate.setDate(DateUtils.DateConverter.daysFromToday(0));
						}
						else
						{
							departureDate.setDate(DateUtils.DateConverter.daysFromToday(1));
						}
					}
				}
				else
				{
					// Turning repeat off restores the single-date label and, if the user has not
					// chosen a date, resets it to tomorrow.
					repeatPanel.setVisibility(View.GONE);
					dateLabel.setText("تاریخ حرکت");
					if (! dateEdited)
					{
						departureDate.setDate(DateUtils.DateConverter.daysFromToday(1));
					}
				}
			}
		});
		
		// Tapping the label toggles the box, but not while the box is disabled in display mode or
		// in a whole-series edit.
		View.OnClickListener repeatClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View self)
			{
				if (repeatCheck.isEnabled())
				{
					repeatCheck.setChecked(! repeatCheck.isChecked());
				}
			}
		};
		this.repeatLabel.setOnClickListener(repeatClick);
		
		this.departureDate.setOnDateChangedListener(new SolarDatePicker.DateChangedListener()
		{
			@Override
			public void onDateChanged(View view, boolean manualChange, String miladiDate, String shamsiDate)
			{
				// Set on every callback, regardless of the manualChange flag.
				dateEdited = true;
				
				Calendar c = Calendar.getInstance();
				// The miladiDate string is parsed as yyyy/MM/dd with an English locale. A string
				// that does not parse is swallowed, leaving only the flag set.
				SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
				
				try {
					c.setTime(dtFmt.parse(miladiDate));
					
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) % 7;
					
					onDepartureDateChanged(dayOfWeek, c);
				} catch (Exception e) {}
			}
		});
		
		CompoundButton.OnCheckedChangeListener featureCheckListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked)
			{
				// Any feature toggle counts as a change. Ladies-only shows a notice when turned
				// on; each other box swaps its icon between the on and off images.
				hasChanges = true;
				
				if (cb == ladiesOnlyCheck)
				{
					if (checked)
					{
						CustomToast.makeToast(activity, "فقط بانوان امکان مشاهده شماره تماس و ارسال درخواست را خواهند داشت", Toast.LENGTH_LONG).show();
					}
				}
				else if (cb == smokeFreeCheck)
				{
					if (checked)
					{
						smokeFreeIcon.setImageResource(R.drawable.smoke_free);
					}
					else
					{
						smokeFreeIcon.setImageResource(R.drawable.smoke_free_no);
					}
				}
				else if (cb == musicCheck)
				{
					if (checked)
					{
						musicIcon.setImageResource(R.drawable.music);
					}
					else
					{
						musicIcon.setImageResource(R.drawable.music_no);
					}
				}
				else if (cb == coolerCheck)
				{
					if (checked)
					{
						coolerIcon.setImageResource(R.drawable.cooler);
					}
					else
					{
						coolerIcon.setImageResource(R.drawable.cooler_no);
					}
				}
				else if (cb == heaterCheck)
				{
					if (checked)
					{
						heaterIcon.setImageResource(R.drawable.heater);
					}
					else
					{
						heaterIcon.setImageResource(R.drawable.heater_no);
					}
				}
				else if (cb == restTimeCheck)
				{
					if (checked)
					{
						restTimeIcon.setImageResource(R.drawable.rest_time);
					}
					else
					{
						restTimeIcon.setImageResource(R.drawable.rest_time_no);
					}
				}
				else if (cb == petsFreeCheck)
				{
					if (checked)
					{
						petsFreeIcon.setImageResource(R.drawable.pets_free);
					}
					else
					{
						petsFreeIcon.setImageResource(R.drawable.pets_free_no);
					}
				}
			}
		};
		
		this.ladiesOnlyCheck.setOnCheckedChangeListener(featureCheckListener);
		this.smokeFreeCheck.setOnCheckedChangeListener(featureCheckListener);
		this.musicCheck.setOnCheckedChangeListener(featureCheckListener);
		this.coolerCheck.setOnCheckedChangeListener(featureCheckListener);
		this.heaterCheck.setOnCheckedChangeListener(featureCheckListener);
		this.restTimeCheck.setOnCheckedChangeListener(featureCheckListener);
		this.petsFreeCheck.setOnCheckedChangeListener(featureCheckListener);
		
		// Tapping a feature icon toasts a description that depends on the matching box's current
		// state. Ladies-only always gives one fixed text.
		View.OnClickListener optionInfoListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String msg = "";
				
				if (v ==  ladiesOnlyIcon)
				{
					msg = "سرویس ویژه بانوان می باشد و آقایان امکان استفاده از این سرویس را ندارند";
				}
				else if (v == smokeFreeIcon)
				{
					if (smokeFreeCheck.isChecked())
					{
						msg = "کشیدن سیگار آزاد است";
					}
					else
					{
						msg = "سیگار ممنوع";
					}
				}
				else if (v == musicIcon)
				{
					if (musicCheck.isChecked())
					{
						msg = "سیستم صوتی سالم";
					}
					else
					{
						msg = "امکان استفاده از سیستم صوتی وجود ندارد";
					}
				}
				else if (v == coolerIcon)
				{
					if (coolerCheck.isChecked())
					{
						msg = "کولر سالم و در صورت گرمای هوا روشن میشود";
					}
					else
					{
						msg = "امکان استفاده از کولر وجود ندارد";
					}
				}
				else
				if (v == heaterIcon)
				{
					if (heaterCheck.isChecked())
					{
						msg = "بخاری سالم و در صورت گرمای هوا روشن میشود";
					}
					else
					{
						msg = "امکان استفاده از بخاری وجود ندارد";
					}
				}
				else if (v == restTimeIcon)
				{
					if (restTimeCheck.isChecked())
					{
						msg = "زمان استراحت، نماز و صرف غذا وجود خواهد داشت";
					}
					else
					{
						msg = "امکان توقف برای استراحت، نماز و یا صرف غدا وجود ندارد";
					}
				}
				else if (v == petsFreeIcon)
				{
					if (petsFreeCheck.isChecked())
					{
						msg = "حمل حیوانات کوچک خانگی آزاد است. اما لطفا در صورت تمایل به حمل حیوانات، با راننده در مورد نوع آن هماهنگ نمائید";
					}
					else
					{
						msg = "حمل هر گونه حیوان ممنوع است";
					}
				}
				
				if (msg.length() != 0)
				{
					CustomToast.makeToast(activity, msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		this.ladiesOnlyIcon.setOnClickListener(optionInfoListener);
		this.smokeFreeIcon.setOnClickListener(optionInfoListener);
		this.musicIcon.setOnClickListener(optionInfoListener);
		this.coolerIcon.setOnClickListener(optionInfoListener);
		this.heaterIcon.setOnClickListener(optionInfoListener);
		this.restTimeIcon.setOnClickListener(optionInfoListener);
		this.petsFreeIcon.setOnClickListener(optionInfoListener);
		
		returnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With unsaved edits the return button asks first; without them it closes at once.
				// On the yes path it calls finish directly rather than going through
				// onBackPressed.
				if (hasChanges)
				{
					new AlertDialogEx.AlertDialogBuilder(activity)
					.setTitle("خروج؟")
					.setMessage("از خروج از این فرم اطمینان دارید؟")
					.setCancelable(false)
					.setNegativeButton("انصراف", null)
					.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int id)
						{
							UpdateTripInfoActivity.this.finish();
						}
					})
					.create()
					.show();
				}
				else
				{
					UpdateTripInfoActivity.this.finish();
				}
			}
		});
		
		View.OnClickListener timeClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// One handler serves the main, Thursday and Friday time fields. The current text
				// is parsed as HH:mm, and text that does not parse starts the picker at 00:00.
				final TextView timeView = (TextView) v;
				int hours = 0;
				int minutes = 0;
				
				try {
					String[] parts = timeView.getText().toString().split(":");
					hours = Integer.valueOf(parts[0]);
					minutes = Integer.valueOf(parts[1]);
				} catch (Exception e) {}
				
				TimePickerDialog timeDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker picker, int hours, int minutes)
					{
						// Each part is written with two digits and an English locale, so the text
						// is always five Latin characters; for example, 7 and 5 give "07:05",
						// which passes the save handler's length check.
						timeView.setText(String.format(new Locale("en"), "%02d", hours) + ":" + String.format(new Locale("en"), "%02d", minutes));
						
						if (timeView == thursdayTime)
						{
							thursdayTimeEdited = true;
						}
						
						if (timeView == fridayTime)
						{
							fridayTimeEdited = true;
						}
						
						// A new main time is copied to the Thursday and Friday fields unless the
						// user set those separately.
						if (timeView == departureTime)
						{
							if (! thursdayTimeEdited)
							{
								thursdayTime.setText(timeView.getText());
							}
							if (! fridayTimeEdited)
							{
								fridayTime.setText(timeView.getText());
							}
						}
					}
				}, hours, minutes, true);
				
				timeDialog.show();				
			}
		};
		
		this.departureTime.setOnClickListener(timeClick);
		this.thursdayTime.setOnClickListener(timeClick);
		this.fridayTime.setOnClickListener(timeClick);
		
		addSeatRowButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The limit of six includes the layout's first row, so at most five rows can be
				// added.
				if (seatRows.size() < 6) {
					addSeatRow(-1, -1, "");
				}
				else
				{
					CustomToast.makeToast(activity, "حداکثر تعداد انواع صندلی مجاز 6 می باشد", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Reads every field first, then validates in a fixed order and stops at the first failure.
		// Each failure shows an error dialog and usually scrolls the field to 50 pixels below the
		// top. Only after every check passes does it build the request and ask for confirmation.
		saveButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				String fCity = AppUtils.normalizeDigits(fromCity.getText().toString());
				String tCity = AppUtils.normalizeDigits(toCity.getText().toString());
				String fDetail = AppUtils.normalizeDigits(fromDetail.getText().toString());
				String tDetail = AppUtils.normalizeDigits(toDetail.getText().toString());
				Calendar dTime = departureDate.getSelectedCalendar();
				String departureTimeText = departureTime.getText().toString();
				// Spinner positions become bytes. No selection gives position -1, which stays -1
				// as a byte and is checked below.
				byte lType = (byte)(luggageType.getSelectedItemPosition());
				byte mWay = (byte)(midWay.getSelectedItemPosition());
				String dDesc = AppUtils.normalizeDigits(description.getText().toString());
				boolean ladies = ladiesOnlyCheck.isChecked();
				boolean sFree = smokeFreeCheck.isChecked();
				boolean music = musicCheck.isChecked();
				boolean cooler = coolerCheck.isChecked();
				boolean heater = heaterCheck.isChecked();
				boolean restPoint = restTimeCheck.isChecked();
				boolean petsFree = petsFreeCheck.isChecked();
				
				if (fCity.length() == 0 || AppUtils.hasSpecialChars(fCity))
				{
					showMessage("نام شهر یا محله مبدا را وارد نمائید");
					fromCity.requestFocus();
					scrollView.scrollTo(0, fromCity.getTop() - 50);
					return;					
				}
				else
				{
					if (fDetail.length() == 0 || AppUtils.hasSpecialChars(fDetail))
					{
						showMessage("جزئیات مسیر را بدرستی وارد نمائید");
						fromDetail.requestFocus();
						scrollView.scrollTo(0, fromDetail.getTop() - 50);
						return;
					}
					else
					{
						if (tCity.length() == 0 || AppUtils.hasSpecialChars(tCity))
						{
							showMessage("نام شهر یا محله مقصد را وارد نمائید");
							toCity.requestFocus();
							scrollView.scrollTo(0, toCity.getTop() - 50);
							return;
						}
						else
						{
							if (tDetail.length() == 0 || AppUtils.hasSpecialChars(tDetail))
							{
								showMessage("جزئیات مقصد را بدرستی وارد نمائید");
								toDetail.requestFocus();
								scrollView.scrollTo(0, toDetail.getTop() - 50);
								return;
							}
							else
							{
								// The date alone is checked against 60 days ahead, before the time
								// is added. A later date is refused whether or not repeat is on;
								// only the error text differs.
								if (dTime.after(DateUtils.DateConverter.daysFromToday(60)))
								{
									if (repeatCheck.isChecked())
									{
										showMessage("تاریخ شروع برنامه ریزی سفرها میتواند حداکثر تا 60 روز آینده باشد");
									}
									else
									{
										showMessage("تاریخ حرکت میتواند حداکثر تا 60 روز آینده باشد");
									}
									
									departureDate.requestFocus();
									scrollView.scrollTo(0,departureDate.getTop() - 50);
									return;
								}
								else
								{
									// Accepts only the five-character HH:mm form that the time
									// picker produces.
									if (departureTimeText.length() != 5 || AppUtils.hasSpecialChars(departureTimeText))
									{
										showMessage("زمان حرکت را وارد نمائید");
										departureTime.requestFocus();
										scrollView.scrollTo(0, departureTime.getTop() - 50);
										return;
									}
									else
									{
										// At least one weekday must be on. This check runs whether
										// or not repeat is enabled, and it relies on setWeekdays
										// having given every tag a Boolean.
										if (! ((Boolean) saturdayIcon.getTag())
												&& ! ((Boolean) sundayIcon.getTag())
												&& ! ((Boolean) mondayIcon.getTag())
												&& ! ((Boolean) tuesdayIcon.getTag())
												&& ! ((Boolean) wednesdayIcon.getTag())
												&& ! ((Boolean) thursdayIcon.getTag())
												&& ! ((Boolean) fridayIcon.getTag()))
										{
											showMessage("لازم است لااقل یک روز هفته را انتخاب نمائید.");
											scrollView.scrollTo(0, luggageType.getTop() - 50);
											return;
										}
										
										// With no luggage choice the error shows and nothing else
										// happens, since the rest of the save sits in the else
										// branch.
										if (lType == -1)
										{
											showMessage("حداکثر میزان بار را انتخاب نمائید");
											scrollView.scrollTo(0, luggageType.getTop() - 50);
										}
										else
										{
											List<SeatOption> seatOps = new ArrayList<SeatOption>();
											int allCount = 0;
											
											for (int i = 0; i < seatRows.size(); i ++)
											{
												// Reads description, count and price from fixed
												// child indexes of each row. An invalid row aborts
												// the whole save and focuses that row's description
												// field.
												String dsc = AppUtils.normalizeDigits(((EditText)seatRows.get(i).getChildAt(0)).getText().toString().trim());
												String cnt = ((EditText)seatRows.get(i).getChildAt(1)).getText().toString().trim();
												String prc   = ((EditText)seatRows.get(i).getChildAt(2)).getText().toString().trim();
												
												if (isSeatValid(prc, cnt, dsc))
												{
													// The entered price is multiplied by ten for
													// storage, so 5000 becomes 50000; the display paths
													// divide by ten again. The counts are summed to
													// check that at least one seat is offered.
													int wPrice = Integer.valueOf(prc) * 10;
													byte wCount = Byte.valueOf(cnt);
													
													seatOps.add(new SeatOption(wPrice, wCount, dsc));
													allCount += wCount;
												}
												else
												{
													showMessage("خطا در مشخصات صندلی " + dsc);
													((EditText)seatRows.get(i).getChildAt(0)).requestFocus();
													return;
												}
											}
											
											// Every row can be valid and the total still be zero,
											// for example a single row with count 0; that case is
											// refused.
											if (allCount == 0)
											{
												showMessage("حداقل یک صندلی را مشخص نمائید");
												((EditText)seatRows.get(0).getChildAt(1)).requestFocus();
												return;
											}
											else
											{
												int hours = 0;
												int minutes = 0;
												
												// If parsing fails, hours and minutes stay 0, so
												// 00:00 is added.
												try {
													String[] parts = departureTimeText.split(":");
													hours = Integer.valueOf(parts[0]);
													minutes = Integer.valueOf(parts[1]);
												} catch (Exception e) {}
												
												// The clock time is added to the selected date's
												// Calendar. That same object is then passed to
												// NewTripData and to the repeat template.
												dTime.add(Calendar.HOUR, hours);
												dTime.add(Calendar.MINUTE, minutes);
												
												// A new trip may not start before today. An edit is
												// held to the same rule only when it is not saved as
												// a repeat. Single trips then get the 60-day limit
												// checked again, this time with the time included.
												if (taskType == TaskType.NEW && AppUtils.isBeforeToday(dTime))
												{
													if (repeatCheck.isChecked())
													{
														showMessage("تاریخ شروع برنامه ریزی سفرها نمیتواند در گذشته باشد");
													}
													else
													{
														showMessage("تاریخ حرکت نمیتواند در گذشته باشد");
													}
													scrollView.scrollTo(0, departureDate.getTop() - 50);
													return;
												}
												else
												{
													if (taskType == TaskType.EDIT && (! repeatCheck.isChecked()) && AppUtils.isBeforeToday(dTime))
													{
														showMessage("تاریخ حرکت نمیتواند در گذشته باشد");
														scrollView.scrollTo(0, departureDate.getTop() - 50);
														return;
													}
													else
													{
														if ((! repeatCheck.isChecked()) && dTime.after(DateUtils.DateConverter.daysFromToday(60)))
														{
															showMessage("تاریخ حرکت میتواند حداکثر تا 60 روز آینده باشد");
															scrollView.scrollTo(0, departureDate.getTop() - 50);
															return;
														}
														else
														{
															// NewTripData gets the date with time, the
															// digit-normalized texts, the stored coordinates and
															// waypoints, the feature flags, and the midway and
															// luggage positions as bytes.
															final NewTripData newTrip = new NewTripData(dTime,
																fCity,
																fromLocation,
																fDetail,
																tCity,
																toLocation,
																tDetail,
																wayPoints,
																dDesc,
																ladies,
																sFree,
																music,
																cooler,
																heater,
																restPoint,
																petsFree,
																mWay,
																lType);
															
															// Cleared on every attempt, so a previous save's
															// schedule cannot carry into this one.
															repeatTemplate = null;
															if (repeatCheck.isChecked())
															{
																int repeatDays = 0;
																// Converts the spinner position to a repeat period
																// in days. Position 0 means no period was chosen and
																// aborts the save; an unknown position falls back to
																// 84.
																switch (daysCount.getSelectedItemPosition())
																{
																	case 0:
																		showMessage("لطفا بازه زمانی تکرار را تعیین نمائید");
																		scrollView.scrollTo(0, daysCount.getTop() - 50);
																		return;
																	case 1:
																		repeatDays = 7;
																		break;
																	case 2:
																		repeatDays = 14;
																		break;
																	case 3:
																		repeatDays = 28;
																		break;
																	case 4:
																		repeatDays = 56;
																		break;
																	case 5:
																		repeatDays = 84;
																		break;
																	case 6:
																		repeatDays = 175;
																		break;
																	default:
																		repeatDays = 84;
																		break;
																}
																
																// The pattern runs from Saturday first to Friday
																// last; Saturday to Wednesday on gives "1111100",
																// the same order setWeekdays reads.
																String weeklyPattern = ((Boolean) saturdayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) sundayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) mondayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) tuesdayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) wednesdayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) thursdayIcon.getTag()) ? "1" : "0";
																weeklyPattern += ((Boolean) fridayIcon.getTag()) ? "1" : "0";
																
																// The Thursday and Friday times are always sent with
																// the pattern, even when those days are off.
																String thursdayDepartureTime = thursdayTime.getText().toString();
																String fridayDepartureTime = fridayTime.getText().toString();
																
																repeatTemplate = new TripInfoRepeatTemplate(dTime, repeatDays, weeklyPattern, thursdayDepartureTime, fridayDepartureTime);
															}
															
															// Seats and the schedule are attached after
															// construction; the schedule is null for a single
															// trip.
															newTrip.seats = seatOps;
															newTrip.repeatTemplate = repeatTemplate;
															
															String msgText = "";
															
															// The confirmation text depends on the case: a
															// whole-series edit; a single edit of a trip from a
															// series, which detaches it from that series; a
															// plain edit; or a new entry, single or repeated,
															// where the repeated one names the number of days.
															if (taskType == TaskType.EDIT)
															{
																if (updateAllRepeats)
																{
																	msgText = "تغییرات به همه ی آگهی های تکرار شده اعمال گردد؟";
																}
																else if (trip.repeatTemplate != null)
																{
																	msgText = "این آگهی بصورت تکرار روزانه ثبت شده بوده است.\nدر صورت ثبت تغییرات بصورت تکی، قابلیت تعییرات بصورت دسته جمعی را از دست خواهید داد.\n\nتغییرات ثبت گردد؟";
																}
																else
																{
																	msgText = "تغییرات اعمال گردد؟";
																}
															}
															else if (taskType == TaskType.NEW)
															{
																if (newTrip.repeatTemplate != null)
																{
																	msgText = "آیا از ثبت آگهی برای " + newTrip.repeatTemplate.daysCount + " روز آینده اطمینان دارید؟";																	
																}
																else
																{
																	msgText = "آیا از ثبت آگهی جدید اطمینان دارید؟";
																}
															}
															
															new AlertDialogEx.AlertDialogBuilder(activity)
															.setTitle("راهیار")
															.setMessage(msgText)
															.setCancelable(false)
															.setNegativeButton("انصراف", null)
															.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
															{
																@Override
																public void onClick(AlertDialogEx dialog, int id)
																{
																	// On confirmation, a new entry is registered, while
																	// an edit is sent with the original trip's id and
																	// the whole-series flag. Display mode never reaches
																	// here, since its save button is hidden.
																	if (taskType == TaskType.NEW)
																	{
																		RegisterTripTask.start(newTrip, activity);
																	}
																	else if (taskType == TaskType.EDIT)
																	{
																		EditTripTask.start(trip.id, newTrip, updateAllRepeats, activity);
																	}
																}
															})
															.create()
															.show();
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});
		
		// Display mode disables every input, including each child of each seat row, and hides the
		// save button. Editable modes attach the city suggestion adapter to both city fields.
		if (this.taskType == TaskType.SHOW)
		{
			this.repeatCheck.setEnabled(false);
			this.fromCity.setEnabled(false);
			this.toCity.setEnabled(false);
			this.fromDetail.setEnabled(false);
			this.toDetail.setEnabled(false);
			this.chooseFromMapButton.setEnabled(false);
			this.departureDate.setEnabled(false);
			this.departureTime.setEnabled(false);
			this.daysCount.setEnabled(false);
			this.repeatPanel.setEnabled(false);
			this.saturdayIcon.setEnabled(false);
			this.sundayIcon.setEnabled(false);
			this.mondayIcon.setEnabled(false);
			this.tuesdayIcon.setEnabled(false);
			this.wednesdayIcon.setEnabled(false);
			this.thursdayIcon.setEnabled(false);
			this.fridayIcon.setEnabled(false);
			this.thursdayTime.setEnabled(false);
			this.fridayTime.setEnabled(false);
			this.luggageType.setEnabled(false);
			this.daysCount.setEnabled(false);
			this.midWay.setEnabled(false);
			this.description.setEnabled(false);
			this.ladiesOnlyCheck.setEnabled(false);
			this.smokeFreeCheck.setEnabled(false);
			this.musicCheck.setEnabled(false);
			this.coolerCheck.setEnabled(false);
			this.heaterCheck.setEnabled(false);
			this.restTimeCheck.setEnabled(false);
			this.petsFreeCheck.setEnabled(false);
			saveButton.setVisibility(View.GONE);
			addSeatRowButton.setEnabled(false);
			for (int i = 0; i < this.seatRows.size(); i ++)
			{
				for (int j = 0; j < this.seatRows.get(i).getChildCount(); j ++)
				{
					this.seatRows.get(i).getChildAt(j).setEnabled(false);
				}
			}
			
			setTitle("مشاهده آگهی");
		}
		else
		{
			setTitle("ویرایش آگهی");
			this.fromCity.setAdapter(cityAdapter);
			this.toCity.setAdapter(cityAdapter);
		}
		
		AppUtils.scrollToTop(this.scrollView);
		AppUtils.setHintColors(AppUtils.getRootView(this.fromCity), this);
		
		// Cleared last, so anything raised while building and filling the form does not count as a
		// user edit.
		this.hasChanges = false;
	}
	
	/**
	 * Applies a seven-character pattern, Saturday first, to the icons' tags and images. It shows
	 * the Thursday and Friday panels only for days that are on. Any character other than '1' means
	 * off; a pattern of any other length changes nothing and keeps the earlier state.
	 */
	private void setWeekdays(String weeklyPattern)
	{
		if (weeklyPattern.length() == 7)
		{
			if (weeklyPattern.charAt(0) == '1')
			{
				this.saturdayIcon.setTag(true);
				this.saturdayIcon.setImageResource(R.drawable.ic_weekday_saturday_en);
			}
			else
			{
				this.saturdayIcon.setTag(false);
				this.saturdayIcon.setImageResource(R.drawable.ic_weekday_saturday_dis);
			}
			if (weeklyPattern.charAt(1) == '1')
			{
				this.sundayIcon.setTag(true);
				this.sundayIcon.setImageResource(R.drawable.ic_weekday_sunday_en);
			}
			else
			{
				this.sundayIcon.setTag(false);
				this.sundayIcon.setImageResource(R.drawable.ic_weekday_sunday_dis);
			}
			if (weeklyPattern.charAt(2) == '1')
			{
				this.mondayIcon.setTag(true);
				this.mondayIcon.setImageResource(R.drawable.ic_weekday_monday_en);
			}
			else
			{
				this.mondayIcon.setTag(false);
				this.mondayIcon.setImageResource(R.drawable.ic_weekday_monday_dis);
			}
			if (weeklyPattern.charAt(3) == '1')
			{
				this.tuesdayIcon.setTag(true);
				this.tuesdayIcon.setImageResource(R.drawable.ic_weekday_tuesday_en);
			}
			else
			{
				this.tuesdayIcon.setTag(false);
				this.tuesdayIcon.setImageResource(R.drawable.ic_weekday_tuesday_dis);
			}
			if (weeklyPattern.charAt(4) == '1')
			{
				this.wednesdayIcon.setTag(true);
				this.wednesdayIcon.setImageResource(R.drawable.ic_weekday_wednesday_en);
			}
			else
			{
				this.wednesdayIcon.setTag(false);
				this.wednesdayIcon.setImageResource(R.drawable.ic_weekday_wednesday_dis);
			}
			if (weeklyPattern.charAt(5) == '1')
			{
				this.thursdayIcon.setTag(true);
				this.thursdayIcon.setImageResource(R.drawable.ic_weekday_thursday_en);
				this.thursdayPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				this.thursdayIcon.setTag(false);
				this.thursdayIcon.setImageResource(R.drawable.ic_weekday_thursday_dis);
				this.thursdayPanel.setVisibility(View.GONE);
			}
			if (weeklyPattern.charAt(6) == '1')
			{
				this.fridayIcon.setTag(true);
				this.fridayIcon.setImageResource(R.drawable.ic_weekday_friday_en);
				this.fridayPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				this.fridayIcon.setTag(false);
				this.fridayIcon.setImageResource(R.drawable.ic_weekday_friday_dis);
				this.fridayPanel.setVisibility(View.GONE);
			}
		}
	}
	
	private void onDepartureDateChanged(int dayOfWeek, Calendar date)
	{
		// No day-of-week restrictions are currently applied.
	}
	
	/**
	 * A row is valid when both price and count are non-empty. The description is not checked, so
	 * an empty one passes.
	 */
	private boolean isSeatValid(String price, String cnt, String desc)
	{
		return (price.length() != 0 && cnt.length() != 0);
	}
	
	/**
	 * Shows a non-cancelable error dialog whose button only closes it. Callers return right after,
	 * so the form is left as it was.
	 */
	private void showMessage(String text)
	{
		new AlertDialogEx.AlertDialogBuilder(this.activity)
		.setTitle("خطا")
		.setMessage(text)
		.setCancelable(false)
		.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener()
		{
			@Override
			public void onClick(AlertDialogEx dialog, int id) {}
		})
		.create()
		.show();
	}
	
    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
	
	/**
	 * Appends a seat row to the seat container and registers it in seatRows. The row holds
	 * description, count and price fields plus a remove button. A negative price or a count of
	 * zero or less leaves that field empty, which is how the add button gets a blank row; stored
	 * prices are shown divided by ten.
	 */
	private void addSeatRow(int price, int count, String desc)
	{
		// create a new LinearLayout to hold
		// the EditText & Button views
		LinearLayout container = (LinearLayout) findViewById(R.id.laySeatsContainer);
		LinearLayout rowLayout = createRowLayout(container);
		rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rowLayout.setPadding(4, 4, 4, 4);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(rowLayout);
		
		this.seatRows.add(rowLayout);
		
		// add a new EditText element to the new
		// LinearLayout
		EditText descEditText = createEditText(rowLayout);
		descEditText.setEms(10);
		descEditText.setBackgroundResource(R.drawable.editbox_background);
		descEditText.setTextColor(getResources().getColor(R.color.default_edit_color));
		descEditText.setText(desc);
		// Takes the LayoutParams object of the layout's own description field, sets its gravity to
		// centre, and uses it for the new field, so both share size settings.
		LinearLayout.LayoutParams txtParam = (LinearLayout.LayoutParams) ((TextView)findViewById(R.id.txtSeatDescription)).getLayoutParams();
		txtParam.gravity = Gravity.CENTER;
		descEditText.setLayoutParams(txtParam);
		descEditText.setHint("مثال: عقب/جلو/...");
		descEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		descEditText.setSingleLine();
		// add the EditText element to our new
		// LinearLayout
		rowLayout.addView(descEditText);
		
		EditText countEditText = createNumberEditText(rowLayout);
		countEditText.setEms(10);
		countEditText.setBackgroundResource(R.drawable.editbox_background);
		countEditText.setTextColor(getResources().getColor(R.color.default_edit_color));
		if (count > 0) countEditText.setText(Integer.toString(count));
		LinearLayout.LayoutParams countEditTextParam = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(AppUtils.dpToPx(this, 60), ViewGroup.LayoutParams.WRAP_CONTENT));
		countEditTextParam.gravity = Gravity.CENTER;
		countEditText.setLayoutParams(countEditTextParam);
		countEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		countEditText.setTextDirection(View.TEXT_DIRECTION_LTR);
		countEditText.setHint("تعداد");
		// Count is limited to one numeric character, so a row offers 0 to 9 seats.
		countEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });		
		rowLayout.addView(countEditText);
		
		EditText priceEditText = createEditText(rowLayout);
		priceEditText.setEms(10);
		priceEditText.setBackgroundResource(R.drawable.editbox_background);
		priceEditText.setTextColor(getResources().getColor(R.color.default_edit_color));
		if (price >= 0) priceEditText.setText(Integer.toString(price / 10));
		LinearLayout.LayoutParams priceEditTextParam = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
		priceEditTextParam.gravity = Gravity.CENTER;
		priceEditText.setLayoutParams(priceEditTextParam);
		priceEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		priceEditText.setHint("تومان");
		// Six digits at most, so the stored price, ten times this value, stays below ten million
		// and within int range.
		priceEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });		
		rowLayout.addView(priceEditText);
		
		// Uses the same watcher as the first row, so typing here also toasts the formatted amount.
		priceEditText.addTextChangedListener(priceWatcher);
		
		Button newButton = createButton(rowLayout);
		newButton.setText("-");
		LinearLayout.LayoutParams newButtonParam = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 36), AppUtils.dpToPx(this, 36));
		newButtonParam.gravity = Gravity.CENTER;
		newButton.setLayoutParams(newButtonParam);
		// The button carries its own row in its tag, so a click removes exactly that row from the
		// screen and from seatRows. That also frees a slot under the six-row limit.
		newButton.setTag(rowLayout);
		rowLayout.addView(newButton);
		
		newButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// remove the linear layout that holds
				// the edit text and button
				LinearLayout ll = (LinearLayout) v.getTag();
				((ViewGroup)ll.getParent()).removeView(ll);
				seatRows.remove(ll);
			}
		});
		
		AppUtils.setHintColors(AppUtils.getRootView(newButton), this);
	}
	
	/**
	 * Each factory builds a bare view in the container's context; the caller sets size, text and
	 * input options.
	 */
	private LinearLayout createRowLayout(View container) {
		return new LinearLayout(container.getContext());
	}
	
	private Button createButton(View container) {
		return new Button(container.getContext());
	}
	
	private EditText createEditText(View container) {
		return new EditText(container.getContext());
	}
	
	private EditText createNumberEditText(View container) {
		return new EditText(container.getContext());
	}
	
	/**
	 * Replaces the save label with a waiting text, keeps the old label in the button's tag,
	 * disables the button and opens a wait dialog linked to the task. hideSaving reads that tag
	 * back, so showSaving must run first.
	 */
	public void showSaving(AsyncTask task)
	{
		Button saveButton = (Button)this.findViewById(R.id.btnSave);
		saveButton.setTag(saveButton.getText());
		saveButton.setText("لطفا منتظر بمانید");
		saveButton.setEnabled(false);
		WaitDialog.showWaitDialogCancellable(this, task, false);
	}
	
	public void hideSaving()
	{
		// Does nothing once onDestroy has cleared the self-reference.
		if (this.activity != null)
		{
			Button saveButton = (Button)this.findViewById(R.id.btnSave);
			saveButton.setText((String) saveButton.getTag());
			saveButton.setEnabled(true);
			WaitDialog.dismissWaitDialog();
		}
	}
	
	public void showErrorDialog(String msg)
	{
		if (this.activity != null) {
			// An empty message is replaced with a generic unknown-error text.
			if (msg.equals("")) {
				msg = "خطای نا مشخص";
			}
			
			new AlertDialogEx.AlertDialogBuilder(this.activity)
				.setTitle("خطا")
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("تائید", null)
				.create()
				.show();
		}
	}
	
	/**
	 * requestedTask 2 means an edit finished; any other value is treated as a registration. Every
	 * path returns result code 0 except accepting the return-trip offer, which returns 9. Each
	 * button clears hasChanges before finishing, so no exit prompt appears.
	 */
	public void showResultDialog(final TripInfo ti, int requestedTask)
	{
		if (this.activity != null)
		{
			if (requestedTask == 2)
			{
				new AlertDialogEx.AlertDialogBuilder(this.activity)
				.setTitle("راهیار")
				.setMessage("آگهی شما ویرایش شد.\n\nجهت پیگیری سفر خود و تائید یا رد مسافران، از طریق منوی \"مدیریت آگهی ها\" اقدام نمائید.")
				.setCancelable(false)
				.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener()
				{
					@Override
					public void onClick(AlertDialogEx dialog, int id)
					{
						hasChanges = false;
						finishWithTrip(0, ti);
						finish();
					}
				})
				.create()
				.show();				
			}
			else
			{
				if (! returnTrip)
				{
					String msg = (repeatTemplate != null ? "مایل به ثبت سفرهای بازگشت نیز هستید؟" : "مایل به ثبت سفر بازگشت خود نیز هستید؟");
					
					new AlertDialogEx.AlertDialogBuilder(this.activity)
					.setTitle("راهیار")
					.setMessage("آگهی شما ثبت شد.\n\nجهت پیگیری سفر خود و تائید یا رد مسافران، از طریق منوی \"مدیریت آگهی ها\" اقدام نمائید.\n\n" + msg)
					.setCancelable(false)
					.setPositiveButton("ثبت سفر بازگشت", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int id)
						{
							hasChanges = false;
							// Both branches return code 9. Attaching the schedule first makes
							// finishWithTrip report its day count instead of 1, and sends the
							// schedule along with the trip.
							if (repeatTemplate != null)
							{
								ti.repeatTemplate = repeatTemplate;
								finishWithTrip(9, ti);
							}
							else
							{
								finishWithTrip(9, ti);
							}
							finish();
						}
					})
					.setNegativeButton("خیر", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int id)
						{
							hasChanges = false;
							finishWithTrip(0, ti);
							finish();
						}
					})
					.create()
					.show();
				}
				else
				{
					new AlertDialogEx.AlertDialogBuilder(this.activity)
					.setTitle("راهیار")
					.setMessage("آگهی شما ثبت شد.\n\nجهت پیگیری سفر خود و تائید یا رد مسافران، از طریق منوی \"مدیریت آگهی ها\" اقدام نمائید.")
					.setCancelable(false)
					.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int id)
						{
							hasChanges = false;
							finishWithTrip(0, ti);
							finish();
						}
					})
					.create()
					.show();
				}
			}
		}
	}
	
	/**
	 * Sets the result without finishing; callers call finish right after. registeredTripsCount is
	 * the schedule's day count, or 1 without a schedule, so a four-week series reports 28. The
	 * trip is attached only in NEW or EDIT mode, and ti must be non-null because its
	 * repeatTemplate is read first.
	 */
	protected void finishWithTrip(int resultCode, TripInfo ti)
	{
		int count = 1;
		if (ti.repeatTemplate != null)
		{
			count = ti.repeatTemplate.daysCount;
		}
		
		Intent intent = new Intent();
		Bundle b = new Bundle();
		
		if ((this.taskType == TaskType.NEW || this.taskType == TaskType.EDIT) && ti != null)
		{
			b.putParcelable("trip", ti);
		}
		
		intent.putExtras(b);
		intent.putExtra("registeredTripsCount", count);
		setResult(resultCode, intent);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Applies only map results for request code 801 with result code 0. Missing coordinates
		// default to 0 and a missing waypoint string to empty; the map's static snapshot is then
		// shown as a preview.
		if (requestCode == 801 && resultCode == 0)
		{
			double fLat = data.getDoubleExtra("fromLat", 0);
			double fLng = data.getDoubleExtra("fromLng", 0);
			double tLat = data.getDoubleExtra("toLat", 0);
			double tLng = data.getDoubleExtra("toLng", 0);
			
			this.wayPoints = data.getStringExtra("wayPoints");
			if (this.wayPoints == null)
			{
				this.wayPoints = "";
			}
			
			this.fromLocation = new LatLng(fLat, fLng);
			this.toLocation = new LatLng(tLat, tLng);
			
			ImageView imgView = (ImageView)findViewById(R.id.imgMapSnapShot);
			imgView.setVisibility(View.VISIBLE);
			imgView.setImageBitmap(MapActivity.snapshot);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With unsaved changes, back asks first. On yes, hasChanges is cleared and onBackPressed
		// runs again, which then takes the plain path and closes.
		if (this.hasChanges)
		{
			new AlertDialogEx.AlertDialogBuilder(this)
			.setTitle("خروج؟")
			.setMessage("در صورت خروج، تغییرات از بین خواهند رفت\n\nاز خروج از این فرم اطمینان دارید؟")
			.setCancelable(false)
			.setNegativeButton("انصراف", null)
			.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
			{
				@Override
				public void onClick(AlertDialogEx dialog, int id)
				{
					hasChanges = false;
					activity.onBackPressed();
				}
			})
			.create()
			.show();
		}
		else
		{
			super.onBackPressed();
		}		
	}
}
