/*
 * A horizontal layout showing a solar (Shamsi) date whose displayed text is its only stored date;
 * the getters reparse that text through SolarDateConverter into a Gregorian string, a Date or a
 * Calendar. Styled attributes supply the starting date, text color, dialog title and shake flag. A
 * click opens SolarDatePickerDialog, and only one dialog can be open at a time. Confirming builds
 * a year/month/day string from the dialog's static selection, stores it, and notifies the listener
 * with both the Gregorian and solar forms.
 */
package com.renravo.solardatepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravo.R;
import com.renravo.util.FormatUtils;
import com.renravo.util.SolarDateConverter;

import java.util.Calendar;
import java.util.Date;

public class SolarDatePicker extends LinearLayout {

	public SolarDatePicker(Context context) {
		this(context, null);
	}

	public SolarDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			LayoutInflater inflater =
			        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Attaching to this layout makes the inflated views its children, so the date TextView
			// can be fetched by index below.
			inflater.inflate(R.layout.solardatepicker, this, true);
			selfView = this;
			// Relies on the first inflated child being the TextView, since every getter reads the
			// date back from its text.
			dateText = (TextView)this.getChildAt(0);
			
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SolarDatePicker, 0, 0);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			String date = a.getString(R.styleable.SolarDatePicker_solarDate);
			// With no solarDate attribute the text starts at today, zero days from now. An invalid
			// string keeps the inflated text, because trySetSolarDate sets only valid dates.
			if (date == null) {
				this.setDate(SolarDateConverter.CalendarFactory.createDaysFromNow(0));
			} else {
				this.trySetSolarDate(date);
			}
			setTodayByShake = a.getBoolean(R.styleable.SolarDatePicker_setTodayByShake, false);
			this.dateText.setTextColor(a.getColor(R.styleable.SolarDatePicker_innerTextColor, android.graphics.Color.BLUE));
			
			this.dialogTitle = a.getString(R.styleable.SolarDatePicker_dialogTitle);
			if (this.dialogTitle == null || this.dialogTitle.equals("")) {
				this.dialogTitle = "انتخاب تاریخ";
			}
			
			// Recycled only after every attribute has been read, because the TypedArray must not
			// be used afterwards.
			a.recycle();
			
			this.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SolarDatePicker.this.showDatePicker(null);
				}
			});
		}
	}
	
	/**
	 * These defaults hold when the constructor skips setup in edit mode; setTodayByShake is passed
	 * on to each dialog it opens.
	 */
	String dialogTitle = "انتخاب تاریخ";
	/**
	 * Blocks a second dialog; either dialog callback clears it.
	 */
	private boolean dialogShowing = false;
	private TextView dateText;
	protected DateChangedListener dateChangedListener;
	private SolarDatePicker selfView;
	boolean setTodayByShake;
	
	public void setOnDateChangedListener(DateChangedListener callback) {
		this.dateChangedListener = callback;
	}
	
	/**
	 * Returns true only when a listener was set and called.
	 */
	public boolean dispatchDateChanged(boolean manualChange, String newMiladiDate, String newShamsiDate) {
		boolean result = false;
		if (this.dateChangedListener != null) {
			this.dateChangedListener.onDateChanged(this, manualChange, newMiladiDate, newShamsiDate);
			result = true;
		}
		return result;
	}
	
	public void setDate(Calendar calDate) {
		dateText.setText(SolarDateConverter.formatCalendar(calDate));
	}
	
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}
	
	/**
	 * The string is shown exactly as given only when its parsed parts form a valid solar date, for
	 * example 1402/07/15. Any exception is swallowed and returns false, leaving the current text.
	 */
	public boolean trySetSolarDate(String date) {
		boolean result = false;
		try {
			SolarDateConverter.IntHolder year = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder month = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder day = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.parseInto(date, year, month, day);
			if (SolarDateConverter.isValidDate(SolarDateConverter.CalendarType.dkSolar, year.value, month.value, day.value)) {
				this.dateText.setText(date);
				result = true;
			} 
		} catch (Exception ex) {
		}
		return result;
	}
	
	public String getSelectedDateSolar() {
		return dateText.getText().toString();
	}
	
	public String getSelectedDateGregorian() {
		String solarDate = this.getSelectedDateSolar();
		return SolarDateConverter.toGregorianDate(solarDate);
	}
	
	public Date getSelectedDate() {
		SolarDateConverter.IntHolder year = new SolarDateConverter.IntHolder(0);
		SolarDateConverter.IntHolder month = new SolarDateConverter.IntHolder(0);
		SolarDateConverter.IntHolder day = new SolarDateConverter.IntHolder(0);
		String date = this.getSelectedDateSolar();
		SolarDateConverter.tryParseDate(date, year, month, day);
		// Offsets the year by 1900 and makes the month zero-based, as this Date constructor
		// expects; 1402/07/15 becomes new Date(502, 6, 15).
		return new Date(year.value - 1900, month.value - 1, day.value);
	}
	
	public Calendar getSelectedCalendar() {
		SolarDateConverter.IntHolder year = new SolarDateConverter.IntHolder(0);
		SolarDateConverter.IntHolder month = new SolarDateConverter.IntHolder(0);
		SolarDateConverter.IntHolder day = new SolarDateConverter.IntHolder(0);
		String date = this.getSelectedDateSolar();
		SolarDateConverter.tryParseDate(date, year, month, day);
		// The month is made zero-based, so 1402/07/15 becomes createDate(1402, 6, 15).
		return SolarDateConverter.CalendarFactory.createDate(year.value, month.value -1, day.value);
	}
	
	/**
	 * Returns false and does nothing while a dialog is open. A non-null callback replaces the
	 * current listener before the dialog is shown.
	 */
	public boolean showDatePicker(DateChangedListener callback) {
		boolean result = true;
		if (this.dialogShowing) {
			result = false;
		} else {
			if (callback != null)
				setOnDateChangedListener(callback);
			this.dialogShowing = true;
			
			SolarDatePickerDialog dlg = new SolarDatePickerDialog();
			dlg.shakeEnabled = setTodayByShake;
			dlg.dialogTitle = this.dialogTitle;
			// Passes the current text as the dialog's starting date, followed by a confirm
			// listener and a cancel listener.
			dlg.show(selfView, dateText.getText().toString(),
			        new View.OnClickListener() {
				        
				        @Override
				        public void onClick(View v) {
					        SolarDatePicker.this.dialogShowing = false;
					        // Pads year, month and day to widths 4, 2 and 2 and joins them with
					        // slashes.
					        String newDate = 
					        		FormatUtils.padLeft(SolarDatePickerDialog.selectedYear, 4) + "/" +
					        		FormatUtils.padLeft(SolarDatePickerDialog.selectedMonth, 2) + "/" +
					        		FormatUtils.padLeft(SolarDatePickerDialog.selectedDay,2);
					        	
					        String gDate = SolarDateConverter.toGregorianDate(newDate);
					        // Stores the new text before notifying, with manualChange set to true.
					        SolarDatePicker.this.trySetSolarDate(newDate);
					        SolarDatePicker.this.dispatchDateChanged(true, gDate, newDate);
				        }
			        },
			        new View.OnClickListener() {
				        
				        @Override
				        public void onClick(View v) {
					        // Cancel only clears the flag, so the picker can be opened again.
					        SolarDatePicker.this.dialogShowing = false;
				        }
			        });
		}
        
		return result;
	}
	
    /**
     * Implemented by callers to receive the picker view, whether the change came from the dialog,
     * and both date forms.
     */
    public interface DateChangedListener {
        
        /**
         * miladiDate is the toGregorianDate result and shamsiDate the solar year/month/day string.
         */
        public void onDateChanged(View dateChooser, boolean manualChange, String miladiDate, String shamsiDate);
    }


}
