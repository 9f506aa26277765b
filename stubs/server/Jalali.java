/*
 * Stand-in server (stands in for the app's SOAP web service): Jalali (solar) calendar arithmetic for
 * the dates on the wire, "yyyy/MM/dd HH:mm:ss" with ASCII digits in the local time zone.
 */
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class Jalali
{
	/** Gregorian (y, m 1..12, d) to Jalali {y, m, d}. */
	static int[] fromGregorian(int gy, int gm, int gd)
	{
		int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = gm > 2 ? gy + 1 : gy;
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365)
		{
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
		int jd = days < 186 ? 1 + (int) (days % 31) : 1 + (int) ((days - 186) % 30);
		return new int[]{(int) jy, jm, jd};
	}

	/** Jalali (y, m 1..12, d) to Gregorian {y, m, d}. */
	static int[] toGregorian(int jy, int jm, int jd)
	{
		jy += 1595;
		long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
		long gy = 400 * (days / 146097);
		days %= 146097;
		if (days > 36524)
		{
			gy += 100 * (--days / 36524);
			days %= 36524;
			if (days >= 365)
				days++;
		}
		gy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365)
		{
			gy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		int gd = (int) days + 1;
		boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
		int[] len = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int gm = 0;
		while (gm < 12 && gd > len[gm])
			gd -= len[gm++];
		return new int[]{(int) gy, gm + 1, gd};
	}

	static String format(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int[] j = fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", j[0], j[1], j[2],
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	static int currentYear()
	{
		return Integer.parseInt(format(System.currentTimeMillis()).substring(0, 4));
	}

	/**
	 * Reads "yyyy/MM/dd[ HH:mm[:ss]]" leniently (any separators, any decimal digits); returns
	 * fallback when the text holds no date.
	 */
	static long parse(String text, long fallback)
	{
		int[] n = numbers(text);
		if (n.length < 3)
			return fallback;
		int[] g = toGregorian(n[0], n[1], n[2]);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(g[0], g[1] - 1, g[2], n.length > 3 ? n[3] : 0, n.length > 4 ? n[4] : 0, n.length > 5 ? n[5] : 0);
		return c.getTimeInMillis();
	}

	/** The groups of decimal digits in text, e.g. "07:30" gives {7, 30}. */
	static int[] numbers(String text)
	{
		List<Integer> out = new ArrayList<Integer>();
		int cur = -1;
		for (int k = 0; text != null && k <= text.length(); k++)
		{
			int d = k < text.length() ? Character.digit(text.charAt(k), 10) : -1;
			if (d >= 0)
				cur = (cur < 0 ? 0 : cur * 10) + d;
			else if (cur >= 0)
			{
				out.add(cur);
				cur = -1;
			}
		}
		int[] r = new int[out.size()];
		for (int k = 0; k < r.length; k++)
			r[k] = out.get(k);
		return r;
	}
}
