/*
 * Small formatting helpers: US-style grouped integers, yyyy/MM/dd date parsing, and left-padding
 * with zeros.
 */
package com.renravo.util;

import android.graphics.Typeface;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FormatUtils
{
	public static String serverAddress = "192.168.1.50";
	public static int serverPort = 2000;

	private static Typeface primaryTypeface = null;
	private static Typeface secondaryTypeface = null;
	private static Typeface tertiaryTypeface = null;
	private static Typeface quaternaryTypeface = null;

	public static String formatNumber(int num)
	{
		// Groups digits with commas, so 1234567 becomes "1,234,567".
		return NumberFormat.getIntegerInstance(Locale.US).format(num);
	}

	public static Calendar parseDate(String value)
	{
		Calendar cal = SolarDateConverter.CalendarFactory.createToday();
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd", Locale.ENGLISH);
			// A parsed value replaces the whole time, including the midnight from createToday; on
			// any parse error the result is the current moment instead.
			cal.setTime(sdf.parse(value));
		}
		catch (Exception ex)
		{
			cal = SolarDateConverter.CalendarFactory.createDaysFromNow(0);
		}
		return cal;
	}
	
	/**
	 * Prepends zeros up to targetLen, so "7" with 3 gives "007"; strings already that long come
	 * back unchanged.
	 */
	public static String padLeft(String s, int targetLen){
		String result = "";
		for(int i = s.length(); i < targetLen; i++)
			result += "0";
		result += s;
		return result;
	}
}
