/*
 * Shows a modal dialog for picking a day in the solar calendar, starting from a date string passed
 * to show. show inflates the layout, binds the six week rows and the twelve month labels, builds a
 * right-to-left grid of 42 day cells under seven weekday headers, fills it for the parsed month
 * and highlights the parsed day. The chosen year, month and day live in public static strings
 * shared by every instance, while the displayed month is read back from the month label text, and
 * a text watcher on that label refills the grid whenever it changes. Buttons, swipes, a today
 * button and, when shakeEnabled is set before show, an accelerometer shake all move the selection
 * through setYear, setMonth and selectDay.
 */
package com.renravo.solardatepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renravo.R;
import com.renravo.util.FormatUtils;
import com.renravo.util.SolarDateConverter;
import com.renravo.util.TypefaceCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own accelerometer listener, so registerSensor can register this object directly and
 * onSensorChanged can reach the picker state.
 */
public class SolarDatePickerDialog implements SensorEventListener
{

    /**
     * Read only when show builds the dialog, so a new title must be assigned before show is
     * called.
     */
    public String dialogTitle = "انتخاب تاریخ";

    private LinearLayout rightMonthLayout, leftMonthLayout;

    private LinearLayout[] weekRows = new LinearLayout[6];
    /**
     * Six rows of seven cells: cell i sits in row i / 7 and column i % 7, with column 0 on the
     * right for Saturday and column 6 for Friday.
     */
    private TextView[] dayViews = new TextView[42];

    private RTextView monthText;
    private RTextView yearText;
    /**
     * Hold the current selection as decimal strings; being static, they are shared by every
     * instance and outlive the dialog. getYear and getDay parse them, so they must hold numbers
     * before those run.
     */
    public static String selectedDay = null;
    public static String selectedMonth = null;
    public static String selectedYear = null;

    private Context context;

    /**
     * Twelve entries in month order, filled by bindMonthViews; an entry's position plus one is the
     * month number getMonthIndex returns for a matching label.
     */
    private List<ValueHolder> monthItems = new ArrayList<ValueHolder>();

    /**
     * Read by show to decide whether to listen to the accelerometer; the sensor callbacks also
     * ignore events while it is false.
     */
    public boolean shakeEnabled = false;

    /**
     * Builds one square cell whose height and width both come from the textview_size dimension,
     * with centred text and the unselected background that selectDay restores.
     */
    private TextView createDayCell(View v, Typeface typeface, Context context) {
        TextView tv = new TextView(v.getContext());
        tv.setTypeface(typeface);
        tv.setBackgroundResource(R.drawable.history_strock);
        tv.setHeight(context.getResources().getDimensionPixelSize(R.dimen.textview_size));
        tv.setWidth(context.getResources().getDimensionPixelSize(R.dimen.textview_size));
        tv.setGravity(Gravity.CENTER);
        return tv;
    }



    /**
     * Fills the header row with seven weekday labels and the week rows with 42 empty day cells
     * stored in dayViews; weekRows must already be bound by bindMonthViews. Every cell forwards
     * horizontal swipes to the month arrows.
     */
    private void setupGrid(View v) {

        Typeface tf = TypefaceCache.loadTypeface(v.getContext(), "font/BYEKAN.TTF");

        LinearLayout weekdaysLayout = (LinearLayout) v.findViewById(R.id.weekdays_layout);

        String[] weekdays = { "شنبه", "یکشنبه","دوشنبه","سه شنبه" ,"چهارشنبه" ,"پنج شنبه" ,"جمعه"};

        for (int i = 0; i < weekdays.length; i++) {
            TextView tvo = createDayCell(v, tf, context);
            tvo.setText(weekdays[i]);
            tvo.setEnabled(true);
            // Header text shrinks for the longer names: size 11 for the first, 9 for the fifth and
            // sixth, 10 for the rest.
            if (i == 0) tvo.setTextSize(11);
            else if (i == 4 || i == 5) {
                tvo.setTextSize(9);
            } else {
                tvo.setTextSize(10);
            }

            // The seventh label, the last in the week, is red, matching the red seventh column of
            // day cells.
            if (i == 6) {
                tvo.setTextColor(Color.RED);
            } else {
                tvo.setTextColor(Color.BLACK);
            }

            // Cells are inserted at index 0 so the week reads right to left
            weekdaysLayout.setGravity(Gravity.RIGHT );
            weekdaysLayout.addView(tvo, 0 );

            // The empty click listener still makes the header cell clickable, so the cell consumes
            // the touch stream and the swipe listener keeps receiving the move and up events that
            // follow the down.
            tvo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });


            tvo.setOnTouchListener(new SwipeTouchListener(context) {


                // Swipe right moves to the next month and swipe left to the previous one, through
                // the same click handlers the month arrows use.
                @Override
                public void onSwipeRight() {
                    leftMonthLayout.performClick();
                }

                @Override
                public void onSwipeLeft() {
                    rightMonthLayout.performClick();
                }

                // Feeds the event to the detector but returns false, so the view's own touch
                // handling, and with it the click listener, still runs.
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        // Cell i goes into row i / 7; for example i = 13 lands in the second row, seventh column,
        // and is coloured red by the check below.
        for (int i = 0; i < 42; i++) {

            LinearLayout row = weekRows[i / 7];
            TextView tvo = createDayCell(v, tf, context);

            row.setGravity(Gravity.RIGHT );

            row.addView(tvo, 0);


            // dayViews keeps creation order, so index i is the position fillDays computes,
            // whatever the visual right-to-left order.
            dayViews[i] = tvo;



            if (i % 7 == 6) {
                tvo.setTextColor(Color.RED);
            } else {
                tvo.setTextColor(Color.BLACK);

            }
            tvo.setOnTouchListener(new SwipeTouchListener(context) {


                @Override
                public void onSwipeRight() {
                    leftMonthLayout.performClick();
                }

                @Override
                public void onSwipeLeft() {
                    rightMonthLayout.performClick();
                }

                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

        }
    }

    /**
     * Writes day numbers into the 42 cells for year gy and month gm; cells before day 1 and after
     * the last day get empty text. It only sets text, so the highlight must be redone with
     * selectDay afterwards.
     */
    private void fillDays(int gy, int gm, int gd) {
        int daysInMonth = SolarDateConverter.daysInMonth(SolarDateConverter.CalendarType.dkSolar, gy, gm);
        // Builds a zero-padded yyyy/mm/01 string for the month's first day, passes it to
        // toGregorianDate and parses the result into a Calendar whose weekday gives the first
        // column.
        Calendar firstDay = FormatUtils.parseDate(SolarDateConverter.toGregorianDate(
                FormatUtils.padLeft(Integer.toString(gy), 4) + "/" + FormatUtils.padLeft(Integer.toString(gm), 2) + "/01"));

        // Column of the month's first day, with Saturday as the first column
        int startIndex = firstDay.get(Calendar.DAY_OF_WEEK) % 7;

        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so the modulo gives Saturday 0, Sunday 1
        // up to Friday 6. For a month starting on Tuesday, startIndex is 3, cells 0 to 2 stay
        // blank and cell 3 shows 1.
        for (int i = 0; i < 42; i++) {

            int day = i - startIndex + 1;
            String dayStr = String.valueOf(day);
            // Out-of-range cells get empty text, which the day click handler ignores and selectDay
            // never matches.
            if ((day < 1) || (day > daysInMonth)) {
                dayStr = "";
            }

            dayViews[i].setText(dayStr);
        }

        // The sixth row is only shown when the month spans six weeks
        if (((startIndex + daysInMonth - 1) / 7) + 1 == 6) {
            // The last used cell is startIndex + daysInMonth - 1; with startIndex 5 and 31 days
            // that is 35, and 35 / 7 + 1 = 6 rows, while startIndex 3 gives 33 and five rows.
            weekRows[5].setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space, so the dialog keeps the same
            // height from month to month.
            weekRows[5].setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Binds the six week rows that setupGrid fills and rebuilds the month label list; clearing
     * first keeps the list at twelve entries if show runs again on the same instance.
     */
    private void bindMonthViews(Context context, View v) {
        weekRows[0] = (LinearLayout) v.findViewById(R.id.one_layout);
        weekRows[1] = (LinearLayout) v.findViewById(R.id.two_layout);
        weekRows[2] = (LinearLayout) v.findViewById(R.id.three_layout);
        weekRows[3] = (LinearLayout) v.findViewById(R.id.four_layout);
        weekRows[4] = (LinearLayout) v.findViewById(R.id.five_layout);
        weekRows[5] = (LinearLayout) v.findViewById(R.id.six_layout);
        monthItems.clear();
        monthItems.add(new ValueHolder(1, context.getResources().getString(R.string.far)));
        monthItems.add(new ValueHolder(2, context.getResources().getString(R.string.ord)));
        monthItems.add(new ValueHolder(3, context.getResources().getString(R.string.kho)));
        monthItems.add(new ValueHolder(4, context.getResources().getString(R.string.tir)));
        monthItems.add(new ValueHolder(5, context.getResources().getString(R.string.mor)));
        monthItems.add(new ValueHolder(6, context.getResources().getString(R.string.shah)));
        monthItems.add(new ValueHolder(7, context.getResources().getString(R.string.meh)));
        monthItems.add(new ValueHolder(8, context.getResources().getString(R.string.aba)));
        monthItems.add(new ValueHolder(9, context.getResources().getString(R.string.aza)));
        monthItems.add(new ValueHolder(10, context.getResources().getString(R.string.dey)));
        monthItems.add(new ValueHolder(11, context.getResources().getString(R.string.bah)));
        monthItems.add(new ValueHolder(12, context.getResources().getString(R.string.esf)));
    }

    /**
     * Compares the label text with each entry and returns its one-based position, or 0 when no
     * label matches; for example the third label yields 3. Navigation reads the month from here,
     * not from selectedMonth.
     */
    private int getMonthIndex() {
        int result = 0;
        for (int i = 0; i < monthItems.size(); i++) {
            if (monthText.getText().toString().equals(monthItems.get(i).label)) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    /**
     * show sets selectedYear through setYear before any handler can call this.
     */
    private int getYear() {
        return Integer.valueOf(selectedYear);
    }

    /**
     * Parses selectedDay, which selectDay sets; a null or non-numeric value throws
     * NumberFormatException.
     */
    private int getDay() {
        return Integer.valueOf(selectedDay);
    }

    /**
     * Pulls the selected day back to the last day of the displayed month when it no longer fits;
     * for example day 31 in a month whose daysInMonth is 30 becomes 30. Any exception, such as
     * from an unset selectedDay, is printed and ignored, leaving the day unchanged.
     */
    private void clampDayToMonth() {
        try {
            int gy = getYear();
            int gm = getMonthIndex();
            int gd = getDay();
            int daysCount = SolarDateConverter.daysInMonth(SolarDateConverter.CalendarType.dkSolar, gy, gm);

            if (gd > daysCount) {
                selectDay(daysCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a month number from 1 to 12; any other value throws from the list lookup. The label is
     * set before clamping because clampDayToMonth reads the month back from the label, and once
     * show has attached the watcher, this label change also refills the grid.
     */
    private void setMonth(int value) {

        selectedMonth = Integer.toString(value);
        monthText.setText(monthItems.get(value - 1).label);

        clampDayToMonth();

    }

    /**
     * The year label change does not refill the grid, so callers run fillDays themselves.
     */
    private void setYear(int value) {

        selectedYear = Integer.toString(value);
        yearText.setText(selectedYear);

        clampDayToMonth();
    }

    /**
     * Stores the day and gives the cell whose text equals it the selected background, resetting
     * every other cell; each number appears once per month, so at most one cell matches. It reads
     * cell texts, so it must run after fillDays for the shown month.
     */
    private void selectDay(int day) {

        selectedDay = String.valueOf(day);

        try {

            for (int i = 0; i < dayViews.length; i++) {
                if (dayViews[i].getText().toString().equals(String.valueOf(day))) {
                    dayViews[i].setBackgroundResource(R.drawable.dayofweeks_background);
                } else {
                    dayViews[i].setBackgroundResource(R.drawable.history_strock);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * solarDate is split by parseInto into year, month and day. The grid is filled and the day
     * selected before the month watcher is attached, so the initial setMonth causes no second
     * fill. ok, cancel and an outside cancel each dismiss, stop the sensor and pass datePicker to
     * the matching callback when it is not null.
     */
    public void show(final SolarDatePicker datePicker, final String solarDate, View.OnClickListener onPositiveButtonClick, final View.OnClickListener onCancelButtonClick) {

        // Kept in a field because setupGrid, the swipe listeners and the sensor code all read it.
        context = datePicker.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.solardatepicker_dialog,null);
        final Button ok = (Button) v.findViewById(R.id.pay_ok_button);
        Button cancel = (Button) v.findViewById(R.id.pay_cancel_button);
        Button today = (Button) v.findViewById(R.id.btnToday);

        TextView txtDialogTitle = (TextView) v.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(dialogTitle);



        yearText = (RTextView) v.findViewById(R.id.year_text);
        monthText = (RTextView) v.findViewById(R.id.month_text);
        final LinearLayout rightYearLayout = (LinearLayout) v.findViewById(R.id.right_year);
        final LinearLayout leftYearLayout = (LinearLayout) v.findViewById(R.id.left_year);
        rightMonthLayout = (LinearLayout) v.findViewById(R.id.right_month);
        leftMonthLayout = (LinearLayout) v.findViewById(R.id.left_month);

        Button btn_left_year = (Button) v.findViewById(R.id.btn_left_year);
        Button btn_right_year = (Button) v.findViewById(R.id.btn_right_year);
        Button btn_left_month = (Button) v.findViewById(R.id.btn_left_month);
        Button btn_right_month = (Button) v.findViewById(R.id.btn_right_month);

        // Must precede setupGrid, which adds cells to the week rows bound here.
        bindMonthViews(context, v);

        SolarDateConverter.IntHolder y = new SolarDateConverter.IntHolder(0);
        SolarDateConverter.IntHolder m = new SolarDateConverter.IntHolder(0);
        SolarDateConverter.IntHolder day = new SolarDateConverter.IntHolder(0);
        SolarDateConverter.parseInto(solarDate, y, m,day);

        final int gd = day.value;
        final int gm = m.value;
        final int gy = y.value;

        setupGrid(v);

        // fillDays sets the cell texts that selectDay then matches.
        fillDays(gy, gm, gd);
        setYear(gy);
        setMonth(gm);
        selectDay(gd);

        btn_left_year.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                leftYearLayout.performClick();
            }
        });

        btn_right_year.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rightYearLayout.performClick();
            }
        });

        btn_left_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                leftMonthLayout.performClick();
            }
        });

        btn_right_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rightMonthLayout.performClick();
            }
        });

        // From now on every setMonth refills the grid for the label's month and the stored year
        // and day.
        monthText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs inside setText, so the grid already shows the new month when setMonth
                // returns.
                int gm = getMonthIndex();
                int gy = getYear();
                int gd = getDay();
                fillDays(gy, gm, gd);
            }
        });


        // Blank cells outside the month are ignored; a numbered cell becomes the selected day.
        for (int i = 0; i < dayViews.length; i++) {
            dayViews[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String dayText = ((TextView)v).getText().toString();
                    if (!dayText.equals("")) {
                        selectDay(Integer.valueOf(dayText));
                    }

                }
            });

        }
        // Advances one month; from index 12 it moves to month 1 of the next year, and an unmatched
        // label, index 0, goes to month 1. The year is set before the month so the watcher's
        // refill uses the new year.
        leftMonthLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int index = getMonthIndex();
                try {
                    if (index < monthItems.size()) {
                        setMonth(index + 1);
                    } else {
                        setYear(getYear() + 1);
                        setMonth(1);
                    }
                    // Refilled and re-highlighted here too, since fillDays only rewrites texts and
                    // the old highlight would stay on its cell position.
                    fillDays(getYear(), getMonthIndex(), getDay());
                    selectDay(getDay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Steps back one month; from month 1, or an unmatched label, it moves to month 12 of the
        // previous year.
        rightMonthLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int index = getMonthIndex();
                try {
                    if (index > 1) {
                        setMonth(index - 1);
                    } else {
                        setYear(getYear() - 1);
                        setMonth(12);
                    }
                    fillDays(getYear(), getMonthIndex(), getDay());
                    selectDay(getDay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        monthText.setOnTouchListener(new SwipeTouchListener(context) {


            @Override
            public void onSwipeRight() {
                leftMonthLayout.performClick();
            }

            @Override
            public void onSwipeLeft() {
                rightMonthLayout.performClick();
            }

            // Unlike the grid cells, the label returns the detector's result, so a handled swipe
            // consumes the event.
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });



        leftYearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int index = getYear();
                // Buttons and swipes keep the year within 1000 to 2000. The year parsed from
                // solarDate is not checked against this range.
                if (index < 2000) {
                    setYear(index + 1);
                    // A year change leaves the month label unchanged, so the watcher does not fire
                    // and the grid is refilled here.
                    fillDays(getYear(), getMonthIndex(), getDay());
                    selectDay(getDay());
                }
            }
        });

        rightYearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int index = getYear();
                // Decrements the year down to a floor of 1000, mirroring the upper bound of the
                // next-year handler.
                if (index > 1000) {
                    setYear(index - 1);
                    fillDays(getYear(), getMonthIndex(), getDay());
                    selectDay(getDay());
                }
            }
        });


        // Swiping the year label right steps to the next year and left to the previous one.
        yearText.setOnTouchListener(new SwipeTouchListener(context) {

            @Override
            public void onSwipeRight() {
                leftYearLayout.performClick();
            }

            @Override
            public void onSwipeLeft() {
                rightYearLayout.performClick();
            }



            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        final Dialog d = new Dialog(inflater.getContext(), R.style.MyDialogTheme);
        d.setContentView(v);
        // The window background is transparent, so only the layout's own background shows.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed first, then the listener is removed, so later shakes no longer reach
                // this picker.
                d.dismiss();

                unregisterSensor();

                // The callback receives the picker view datePicker, not the dialog button.
                if(onPositiveButtonClick != null)
                    onPositiveButtonClick.onClick(datePicker);
            }
        });
        today.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Jumps to today's date without closing the dialog.
                setToday();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss does not invoke the cancel listener below, so the cancel callback runs
                // once for this close.
                d.dismiss();

                unregisterSensor();

                if(onCancelButtonClick != null)
                    onCancelButtonClick.onClick(datePicker);
            }
        });

        // Touching outside or pressing back cancels the dialog and reaches this listener, which
        // reports it like the cancel button.
        d.setCanceledOnTouchOutside(true);
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                unregisterSensor();

                if(onCancelButtonClick != null)
                    onCancelButtonClick.onClick(datePicker);
            }
        });


        // Registered just before showing, and only when shakeEnabled is true at this point.
        if(shakeEnabled)
            registerSensor();

        d.show();
    }

    /**
     * Set by registerSensor and read by unregisterSensor; they stay null when shaking is off.
     */
    private SensorManager sensorManager = null;
    private Sensor sensor = null;

    /**
     * Attaches this object to the default accelerometer at the UI delay rate; exceptions are
     * printed and the dialog then works without shaking.
     */
    private void registerSensor() {
        try {
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
            // Take the default accelerometer
            sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterSensor() {
        // Unregisters only while shakeEnabled is still true, so the flag must keep the value it
        // had when show registered the listener.
        if(shakeEnabled && (sensorManager != null)) {
            try {
                sensorManager.unregisterListener(this, sensor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!shakeEnabled)

            return;
    }

    /**
     * Previous reading on each axis, compared with the next processed sample to measure how fast
     * the acceleration changes.
     */
    float lastX = 0;
    float lastY = 0;
    float lastZ = 0;

    /**
     * Time in milliseconds of the last processed sample, used both to throttle and as the interval
     * in the speed formula.
     */
    long lastShakeTime = 0;

    boolean shaking = false;

    /**
     * Only accelerometer events are handled, at most one per 100 ms.
     */
    public void onSensorChanged(SensorEvent event) {
        if (!shakeEnabled) {

            return;
        }
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            long curTime = System.currentTimeMillis();

            // only allow one update every 100ms.
            if((curTime - lastShakeTime) > 100) {
                long diffTime = (curTime - lastShakeTime);
                lastShakeTime = curTime;

                float x = values[0];
                float y = values[1];
                float z = values[2];

                // A shake strong enough resets the picker to today's date
                double speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
                // speed is the change in the sum of the three axes per millisecond, times 10000: a
                // change of 40 over 120 ms gives about 3333 and triggers, over 200 ms it gives
                // 2000 and does not. On the first sample lastShakeTime is 0, so diffTime is huge
                // and speed stays near zero.
                if (speed > 3000) {
                    setToday();
                    Toast.makeText(context, "تاریخ امروز تنظیم شد", Toast.LENGTH_SHORT).show();
                }
                // Stored only for processed samples, so each comparison spans the throttled
                // interval.
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }
    }

    /**
     * Takes today's Calendar, lets fillFromCalendar fill the year, month and day holders from it,
     * then applies them; setMonth's label change refills the grid through the watcher before
     * selectDay highlights the day.
     */
    private void setToday() {
        Calendar d = SolarDateConverter.CalendarFactory.createDaysFromNow(0);
        SolarDateConverter.IntHolder y = new SolarDateConverter.IntHolder(d.get(Calendar.YEAR));
        SolarDateConverter.IntHolder m = new SolarDateConverter.IntHolder(d.get(Calendar.MONTH)+1);
        SolarDateConverter.IntHolder day = new SolarDateConverter.IntHolder(d.get(Calendar.DAY_OF_MONTH));

        SolarDateConverter.fillFromCalendar(d, y, m,day);

        final int gd = day.value;
        final int gm = m.value;
        final int gy = y.value;

        setYear(gy);
        setMonth(gm);
        selectDay(gd);
    }

}
