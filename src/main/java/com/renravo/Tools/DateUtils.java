/*
 * Formats and parses the server's solar date-times through SolarDateConverter, and gives the
 * server's current time by adding a field-wise offset to the local clock. DateConverter keeps that
 * offset as shared static state, so now(), daysFromToday and dateFromOffset all follow the offset
 * set last. Most public methods only forward to formatDateTime, formatDate or parseDateTime, so a
 * change to one of those three changes every method that forwards to it.
 */
package com.renravo.Tools;

import com.renravo.util.SolarDateConverter;

import java.util.Calendar;
import java.util.Locale;

/**
 * The app's one date format: on the wire and in parcels a date-time is solar (Jalali)
 * "yyyy/MM/dd HH:mm:ss" in ASCII digits and 24-hour time, a date alone is "yyyy/MM/dd" and a time
 * "HH:mm". Calendars are Gregorian; SolarDateConverter does the calendar arithmetic.
 */
public class DateUtils {

	/**
	 * Indexed by DAY_OF_WEEK minus SUNDAY, so entry 0 is Sunday's name and entry 6 Saturday's.
	 */
	private static final String[] dayNames = { "یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه" };

	/** A solar date as stored and shown by the date pickers: ASCII digits, zero-padded. */
	public static String toStoredDate(String solarDate) {
		// Any failure, including a null input failing at trim(), returns the input unchanged
		// instead of throwing.
		try {
			SolarDateConverter.IntHolder y = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder m = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder d = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.parseInto(AppUtils.normalizeDigits(solarDate.trim()), y, m, d);
			// Pads the year to four digits and the month and day to two: 1395, 1 and 5 become
			// "1395/01/05".
			return String.format(Locale.US, "%04d/%02d/%02d", y.value, m.value, d.value);
		} catch (Exception ex) {
			return solarDate;
		}
	}

	/** The solar date "yyyy/MM/dd" of a calendar. */
	public static String formatDate(Calendar cal) {
		return SolarDateConverter.formatCalendar(cal);
	}

	public static String getDateLabel(Calendar cal) {
		return formatDate(cal);
	}

	/** Persian before-noon / after-noon label. */
	public static String getAmPm(Calendar cal) {
		// Hours 0 to 11 get the before-noon label, 12 to 23 the after-noon one.
		return cal.get(Calendar.HOUR_OF_DAY) < 12 ? "ق.ظ" : "ب.ظ";
	}

	public static class DateConverter {

		/**
		 * Server minus local time, field by field (MainActivity.setTimeOffset); only the fields
		 * together give the real difference.
		 */
		public static class Offset {
			public int yearOffset, monthOffset, dayOffset, hourOffset, minuteOffset, secondOffset;
		}

		/**
		 * Shared and mutable; all fields are zero until set, so now() is then simply the local
		 * time.
		 */
		public static Offset offset = new Offset();

		/** The server's current time: the local clock plus the offset. */
		public static Calendar now() {
			Calendar c = Calendar.getInstance();
			// All fields are read before any is set, so the lenient calendar adds the differences
			// together instead of clamping month ends in between.
			int year = c.get(Calendar.YEAR) + offset.yearOffset;
			int month = c.get(Calendar.MONTH) + offset.monthOffset;
			int day = c.get(Calendar.DAY_OF_MONTH) + offset.dayOffset;
			int hour = c.get(Calendar.HOUR_OF_DAY) + offset.hourOffset;
			int minute = c.get(Calendar.MINUTE) + offset.minuteOffset;
			int second = c.get(Calendar.SECOND) + offset.secondOffset;
			c.set(year, month, day, hour, minute, second);
			// getTimeInMillis makes the lenient calendar normalise the carried fields now, so a
			// minute of 61 becomes one more hour and minute 1 before the caller reads any field.
			c.getTimeInMillis();
			return c;
		}

		/** Now plus the given number of days, keeping the time of day. */
		public static Calendar daysFromToday(int days) {
			Calendar c = now();
			// DAY_OF_YEAR carries into the next year: December 31 plus 1 becomes January 1.
			c.add(Calendar.DAY_OF_YEAR, days);
			return c;
		}

		public static Calendar getCalendar(int days) {
			return daysFromToday(days);
		}

		/** The solar date, days from today. */
		public static String dateFromOffset(int days) {
			return SolarDateConverter.formatCalendar(daysFromToday(days));
		}

		/** Solar "yyyy/MM/dd HH:mm:ss"; "" for none. */
		public static String formatDateTime(Calendar cal) {
			if (cal == null)
				return "";
			return SolarDateConverter.formatCalendar(cal) + " " + formatTime(cal, true);
		}

		/**
		 * Reads solar "yyyy/MM/dd", optionally followed by "HH:mm" or "HH:mm:ss"; "" or null gives
		 * null, other text that is no valid solar date throws IllegalArgumentException.
		 */
		public static Calendar parseDateTime(String text) {
			if (text == null || text.trim().equals(""))
				return null;
			// Splits on whitespace; the time after the date is optional, and any further parts are
			// ignored.
			String[] parts = text.trim().split("\\s+");
			SolarDateConverter.IntHolder y = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder m = new SolarDateConverter.IntHolder(0);
			SolarDateConverter.IntHolder d = new SolarDateConverter.IntHolder(0);
			if (!SolarDateConverter.tryParseDate(parts[0], y, m, d))
				throw new IllegalArgumentException("Invalid date: " + text);
			int[] hms = new int[3];
			if (parts.length > 1) {
				String[] t = parts[1].split(":");
				// Missing fields stay zero, so "08:30" gives 08:30:00; a part that is not a number
				// throws NumberFormatException.
				for (int i = 0; i < t.length && i < 3; i++)
					hms[i] = Integer.parseInt(t[i]);
			}
			Calendar c = Calendar.getInstance();
			// clear() drops the current milliseconds and every other field, so equal text always
			// gives equal calendars.
			c.clear();
			// tryParseDate's month is one-based, while Calendar's is zero-based, hence the minus
			// one.
			c.set(y.value, m.value - 1, d.value, hms[0], hms[1], hms[2]);
			c.getTimeInMillis();
			return c;
		}

		public static String toDateString(Calendar cal) {
			return formatDateTime(cal);
		}

		public static Calendar toCalendar(String text) {
			return parseDateTime(text);
		}

		public static String calendarToString(Calendar cal) {
			return formatDateTime(cal);
		}

		public static Calendar stringToCalendar(String text) {
			return parseDateTime(text);
		}

		public static String format(Calendar cal) {
			return formatDateTime(cal);
		}

		/** Server time (solar) to a Gregorian calendar. */
		public static Calendar J2G(String text) {
			return parseDateTime(text);
		}

		/** Solar "yyyy/MM/dd"; "" for none. */
		public static String formatDate(Calendar cal) {
			// null gives "" here; DateUtils.formatDate has no such check and passes null on.
			return (cal == null) ? "" : SolarDateConverter.formatCalendar(cal);
		}

		public static Calendar parseDate(String text) {
			return parseDateTime(text);
		}

		public static String formatCalendar(Calendar cal) {
			return formatDate(cal);
		}

		public static Calendar parseCalendar(String solarDate) {
			return parseDateTime(solarDate);
		}

		/** "HH:mm", or "HH:mm:ss" with seconds. */
		public static String formatTime(Calendar cal, boolean withSeconds) {
			// Locale.US keeps the digits ASCII whatever the device locale, as the wire format
			// needs.
			String time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			return withSeconds ? time + String.format(Locale.US, ":%02d", cal.get(Calendar.SECOND)) : time;
		}

		/** The Persian weekday name. */
		public static String getDayName(Calendar cal) {
			return dayNames[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
		}

		public static String convert(Calendar cal) {
			return getDayName(cal);
		}
	}
}
