/*
 * Converts between the Solar and Gregorian calendars through day-of-year arithmetic, with
 * IntHolder objects serving as in/out year, month and day. A conversion turns the date into its
 * day of year and shifts it by where the Solar year starts inside the Gregorian year
 * (firstDayOfYear). If the count passes the year length it rolls into the next year, and
 * fromDayOfYear then splits it back into month and day. Months are 1-based throughout, so Calendar
 * month values get 1 added.
 */
package com.renravo.util;

import java.util.Calendar;
import java.util.Locale;

public class SolarDateConverter {
    public enum CalendarType {
        dkSolar,
        dkGregorian
    }


    /**
     * Indexed by CalendarType ordinal, this gives the month that gains a day in a leap year: the
     * last Solar month and Gregorian February.
     */
    private static byte[] leapMonths = new byte[] {
            12,
            2
    };

    // number of days in each month
    private static byte[][] daysInMonthTable = new byte[][] {
            new byte[] { 0,31,31,31,31,31,31,30,30,30,30,30,29 },      // Solar Calendar
            new byte[] { 0,31,28,31,30,31,30,31,31,30,31,30,31 }      // Gregorian Calendar
    };

    /**
     * Entry m is the number of days before month m in a common year, and index 13 is the year
     * length; index 0 is a placeholder so that months index directly.
     */
    private static int[][] cumulativeDaysTable = new int[][] {
            new int[] {0,0,31,62,93,124,155,186,216,246,276,306,336,365},
            new int[] {0,0,31,59,90,120,151,181,212,243,273,304,334,365}
    };

    /**
     * Mutable int box that lets methods return year, month and day through their arguments.
     */
    public static class IntHolder {
        public int value;
        public IntHolder(int value) { this.value = value; }
    }

    public static boolean isLeapYear(CalendarType cType, int year) {
        boolean result = true;
        if (cType == CalendarType.dkSolar)
        {
            // A year is leap when (8y+29) mod 33 is below 8, which gives 8 leap years in every 33;
            // for example 1403 gives 11253 mod 33 = 0, so it is leap, and 1400 gives remainder 9,
            // so it is common.
            result = ((year * 8 + 29) % 33) < 8;
        }
        else
        {
            result = ((year % 4) != 0 || ((year % 100) == 0 && (year % 400) != 0)) ? false : true;
        }
        return result;
    }

    public static int daysInMonth(CalendarType cType, int year, int month) {
        int result = 0;
        // Year 0 or a month outside 1..12 returns 0, which makes isValidDate reject any day.
        if (year != 0 && month >= 1 && month <= 12)
        {
            result = daysInMonthTable[cType.ordinal()][month];
            if (month == leapMonths[cType.ordinal()] && isLeapYear(cType, year))
                result += 1;
        }
        return result;
    }

    public static boolean isValidDate(CalendarType cType, int year, int month, int day) {
        return (year != 0 && month >= 1 && month <= 12 && day >= 1 && day <= daysInMonth(cType, year, month));
    }

    public static int dayOfYear(CalendarType cType, int year, int month, int day) {
        int result = 0;
        if (isValidDate(cType, year, month, day))
        {
            result = cumulativeDaysTable[cType.ordinal()][month] + day;
            // Adds one for months after the leap month in a leap year, so Gregorian 2024 month 3
            // day 1 gives 59 + 1 + 1 = 61; a Solar date never gets this, since its leap month is
            // the last.
            if (month > leapMonths[cType.ordinal()] && isLeapYear(cType, year))
                result += 1;
        }
        return result;
    }

    /**
     * Inverse of dayOfYear: finds the first month whose cumulative end, with the leap day counted
     * past the leap month, reaches days. For Gregorian day 60 in a leap year, month 2 matches (59
     * + 1) and the day is 60 - 31 = 29. Returns false when no valid date results; days beyond the
     * year length leave month and day at 0.
     */
    public static boolean fromDayOfYear(CalendarType cType, int days, int year, IntHolder month, IntHolder day) {
        month.value = day.value = 0;
        int currLeap = 0;
        for (int i = 2; i <= 13; i++)
        {
            if (i > leapMonths[cType.ordinal()] && isLeapYear(cType, year))
                currLeap = 1;
            if (days <= cumulativeDaysTable[cType.ordinal()][i] + currLeap)
            {
                month.value = i - 1;
                day.value = days - ((month.value > leapMonths[cType.ordinal()] && isLeapYear(cType, year)) ? 1 : 0) - cumulativeDaysTable[cType.ordinal()][month.value];
                break;
            }
        }
        return (isValidDate(cType,year,month.value,day.value));
    }

    // day of the Gregorian year (year + 621) on which the Solar year begins; 1 Farvardin 1400 was 21 March 2021
    private static int firstDayOfYear(int year) {
        // Starting from the base at 1400, each later year moves the start one day later for a
        // Solar leap year and one day earlier for a Gregorian leap year y + 621; the second loop
        // undoes the same steps for earlier years.
        int day = 80;
        for (int y = 1400; y < year; y++)
            day += (isLeapYear(CalendarType.dkSolar, y) ? 1 : 0) - (isLeapYear(CalendarType.dkGregorian, y + 621) ? 1 : 0);
        for (int y = year; y < 1400; y++)
            day -= (isLeapYear(CalendarType.dkSolar, y) ? 1 : 0) - (isLeapYear(CalendarType.dkGregorian, y + 621) ? 1 : 0);
        return day;
    }

    // calculate Solar date from Gregorian date
    public static boolean gregorianToSolar(IntHolder year, IntHolder month, IntHolder day) {
        boolean result = false;
        if (isValidDate(CalendarType.dkGregorian, year.value, month.value, day.value))
        {
            boolean lastIsLeap = isLeapYear(CalendarType.dkGregorian, year.value - 1);
            int totalDays = dayOfYear(CalendarType.dkGregorian, year.value, month.value, day.value);
            // The Solar year that began in the previous Gregorian year is tried first, so
            // totalDays counts from its start: the rest of that Gregorian year plus the current
            // day of year.
            year.value -= 622;
            boolean nextIsLeap = isLeapYear(CalendarType.dkSolar, year.value);
            // For example, Gregorian 2021/3/21 is day 80, the year becomes 1399 and its start day
            // is 80, so totalDays = 80 + 366 - 80 + 1 = 367; that exceeds 366 for leap year 1399,
            // giving year 1400, day 1.
            totalDays += (lastIsLeap ? 366 : 365) - firstDayOfYear(year.value) + 1;
            
            if (totalDays > 365 + (nextIsLeap ? 1 : 0))
            {
                year.value++;
                totalDays -= 365 + (nextIsLeap ? 1 : 0);
            }
            
            result = fromDayOfYear(CalendarType.dkSolar, totalDays, year.value, month, day);
        }    
        return result;
    }

    // convert a Solar date string of the format yyyy/mm/dd into a Gregorian date
    // string of the same format; returns an empty string if the input is invalid.
    public static String toGregorianDate(String text){
        IntHolder y = new IntHolder(0);
        IntHolder m = new IntHolder(0);
        IntHolder d = new IntHolder(0);

        String normalized = "";
        // On success the holders already hold the Gregorian date, because tryParseDate converts
        // them.
        if (tryParseDate(text, y, m, d)) {
            Locale loc = new Locale("en");
            normalized = String.format(loc, "%04d",y.value) + "/" + String.format(loc, "%02d",m.value) + "/" + String.format(loc, "%02d", d.value);
        }

        return normalized;
    }
    public static void parseInto(String date, IntHolder y, IntHolder m, IntHolder d){
        // Splits on "/" with no conversion or validation; malformed input throws.
        String[] arr = date.split("/");
        y.value = Integer.parseInt(arr[0]);
        m.value = Integer.parseInt(arr[1]);
        d.value = Integer.parseInt(arr[2]);
    }

    /**
     * Parses yyyy/mm/dd as a Solar date and converts the holders to Gregorian in place. A missing
     * part or a non-number returns false, and an invalid Solar date makes solarToGregorian return
     * false.
     */
    public static boolean tryParseDate(String date, IntHolder y, IntHolder m, IntHolder d) {
        try
        {
            String[] arr = date.split("/");
            y.value = Integer.parseInt(arr[0]);
            m.value = Integer.parseInt(arr[1]);
            d.value = Integer.parseInt(arr[2]);
        }
        catch (Exception ex)
        {
         return false;
        }

        return solarToGregorian(y, m, d);
    }
    // calculate Gregorian date from Solar date.
    // this method is the inverse of the one above this.
    public static boolean solarToGregorian(IntHolder year, IntHolder month, IntHolder day) {
        boolean result = false;
        if (isValidDate(CalendarType.dkSolar, year.value, month.value, day.value))
        {
            int totalDays = dayOfYear(CalendarType.dkSolar, year.value, month.value, day.value);
            // For example, 1400/1/1 is day 1, and adding start day 80 minus 1 gives 80; 2021 is
            // common, so there is no rollover, and fromDayOfYear gives month 3, day 21.
            totalDays += firstDayOfYear(year.value) - 1;
            year.value += 621;
            boolean nextIsLeap = isLeapYear(CalendarType.dkGregorian, year.value);
            
            if (totalDays > 365 + (nextIsLeap ? 1 : 0))
            {
                year.value++;
                totalDays -= 365 + (nextIsLeap ? 1 : 0);
            }
            result = fromDayOfYear(CalendarType.dkGregorian, totalDays, year.value, month, day);
        }    
        return result;
    }


    public static void fillFromCalendar(Calendar cal, IntHolder year, IntHolder month, IntHolder day) {
        year.value = cal.get(Calendar.YEAR);
        month.value = cal.get(Calendar.MONTH) + 1;
        day.value = cal.get(Calendar.DAY_OF_MONTH);
        // The holders end up holding the Solar date.
        gregorianToSolar(year, month, day);
    }

    public static String formatCalendar(Calendar cal){
        IntHolder y = new IntHolder(cal.get(Calendar.YEAR));
        IntHolder m = new IntHolder(cal.get(Calendar.MONTH)+1);
        IntHolder d = new IntHolder(cal.get(Calendar.DAY_OF_MONTH));

        SolarDateConverter.gregorianToSolar(y, m, d);

        // The English locale keeps ASCII digits, giving output such as 1400/01/01.
        Locale loc = new Locale("en");
        return String.format(loc, "%04d",y.value) + "/" + String.format(loc, "%02d",m.value)
                + "/" + String.format(loc, "%02d", d.value);
    }

    // helpers for creating Calendar objects with their fields already set
     public static class CalendarFactory{
        public static Calendar createToday() {
            // Today's date, with the time fields cleared to midnight by createDate.
            Calendar c = createDaysFromNow(0);
            return createDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        public static Calendar createDate(int year, int month, int day) {
            return createDateTime(year, month, day, 0,0,0,0);
        }
        public static Calendar createDateTime(int year, int month, int day, int hourOfDay,
                                              int minute, int second, int miliSecond) {
            Calendar c = createDaysFromNow(0);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            c.set(Calendar.MILLISECOND, miliSecond);
            return c;
        }
        public static Calendar createDaysFromNow(int daysFromNow) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, daysFromNow);
            return c;
        }
     }
}
