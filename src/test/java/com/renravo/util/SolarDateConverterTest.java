/*
 * Checks SolarDateConverter on fixed days in both directions, and on solar leap years and month
 * lengths.
 */
package com.renravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renravo.util.SolarDateConverter.CalendarType;
import com.renravo.util.SolarDateConverter.IntHolder;
import org.junit.Test;

public class SolarDateConverterTest {

    /**
     * The converters write their result into the IntHolders in place and return only whether the
     * date was accepted. Joining the ints leaves month and day unpadded, so 2021, 3, 21 comes back
     * as "1400/1/1".
     */
    private static String convert(boolean toSolar, int y, int m, int d) {
        IntHolder year = new IntHolder(y), month = new IntHolder(m), day = new IntHolder(d);
        assertTrue(toSolar ? SolarDateConverter.gregorianToSolar(year, month, day)
                : SolarDateConverter.solarToGregorian(year, month, day));
        return year.value + "/" + month.value + "/" + day.value;
    }

    @Test
    public void solarAndGregorianAgreeOnKnownDays() {
        assertEquals("1400/1/1", convert(true, 2021, 3, 21));   // Nowruz 1400
        assertEquals("1401/9/24", convert(true, 2022, 12, 15));
        assertEquals("2021/3/20", convert(false, 1399, 12, 30)); // last day of a leap year
        assertEquals("2022/12/15", convert(false, 1401, 9, 24));
    }

    @Test
    public void leapYearsAndMonthLengths() {
        assertTrue(SolarDateConverter.isLeapYear(CalendarType.dkSolar, 1399));
        assertFalse(SolarDateConverter.isLeapYear(CalendarType.dkSolar, 1400));
        // Solar months 1 to 6 have 31 days and months 7 to 11 have 30. Month 12 has 29 days, or 30
        // in a leap year such as 1399, so 1400/12/30 is invalid.
        assertEquals(31, SolarDateConverter.daysInMonth(CalendarType.dkSolar, 1400, 6));
        assertEquals(30, SolarDateConverter.daysInMonth(CalendarType.dkSolar, 1400, 7));
        assertEquals(29, SolarDateConverter.daysInMonth(CalendarType.dkSolar, 1400, 12));
        assertFalse(SolarDateConverter.isValidDate(CalendarType.dkSolar, 1400, 12, 30));
    }
}
