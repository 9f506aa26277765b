/*
 * Checks DateConverter and DateUtils against one another under Robolectric. A departure written by
 * NewTripData.toJson must parse back to the same instant through four parsers. Solar text and
 * Gregorian calendars must agree on fixed days. The now-based helpers must follow the offset that
 * MainActivity.setTimeOffset installs. That offset lives in the static DateConverter.offset, so
 * every test ends by replacing it with a new Offset.
 */
package com.renravo.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renravo.MainActivity;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.model.NewTripData;
import com.renravo.model.SeatOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @After
    public void clearOffset() {
        // Without this reset, the shifted clock from nowFollowsServerTimeSetByMainActivity would
        // carry into whichever test JUnit runs next.
        DateConverter.offset = new DateConverter.Offset();
    }

    /** The departure a new trip sends reads back the same through every date-time parser. */
    @Test
    public void departureWrittenForServerReadsBackThroughEveryParser() throws Exception {
        Calendar departure = new GregorianCalendar(2023, Calendar.MARCH, 21, 8, 30, 15);
        // Only the departure is read back from the JSON, and toJson runs with an empty seat list.
        NewTripData data = new NewTripData(departure, "a", null, "", "b", null, "", "", "",
                false, false, false, false, false, false, false, (byte) 0, (byte) 0);
        data.seats = new ArrayList<SeatOption>();
        String wire = new JSONObject(data.toJson()).getString("DepartureDateTimeStr");

        // 21 March 2023 is 1 Farvardin 1402, so the wire text is the solar date with month and day
        // zero-padded, followed by 24-hour time to the second.
        assertEquals("1402/01/01 08:30:15", wire);
        long expected = departure.getTimeInMillis();
        // Comparing milliseconds means each parser must keep the seconds and read the text in the
        // same default time zone the GregorianCalendar was built in.
        assertEquals(expected, DateConverter.parseDateTime(wire).getTimeInMillis());
        assertEquals(expected, DateConverter.toCalendar(wire).getTimeInMillis());
        assertEquals(expected, DateConverter.stringToCalendar(wire).getTimeInMillis());
        assertEquals(expected, DateConverter.J2G(wire).getTimeInMillis());
        // Formatting the parsed calendar must give the exact wire text back, seconds included.
        assertEquals(wire, DateConverter.toDateString(DateConverter.toCalendar(wire)));
        // A null calendar formats to an empty string, and empty text parses to null rather than
        // throwing.
        assertEquals("", DateConverter.formatDate(null));
        assertEquals(null, DateConverter.parseDate(""));
    }

    /** Solar text from the pickers and the labels agree with the Gregorian calendar on known days. */
    @Test
    public void solarAndGregorianAgreeOnKnownDays() {
        // toStoredDate normalizes the picker text before parseCalendar reads it. 1398/12/29 is 19
        // March 2020, a Thursday, and comparing with a GregorianCalendar at midnight requires
        // parseCalendar to set no time of day.
        Calendar day = DateConverter.parseCalendar(DateUtils.toStoredDate("1398/12/29"));
        assertEquals(new GregorianCalendar(2020, Calendar.MARCH, 19).getTimeInMillis(), day.getTimeInMillis());
        assertEquals("پنجشنبه", DateConverter.getDayName(day));

        Calendar mehr = new GregorianCalendar(2019, Calendar.SEPTEMBER, 23, 7, 5, 59);
        // 23 September 2019 is 1 Mehr 1398, and both formatters drop the 07:05:59 time of day.
        assertEquals("1398/07/01", DateUtils.formatDate(mehr));
        assertEquals("1398/07/01", DateConverter.formatCalendar(mehr));
        // Persian digits with an unpadded month and day must normalize to the same ASCII,
        // zero-padded text.
        assertEquals("1398/07/01", DateUtils.toStoredDate("۱۳۹۸/7/1"));
        assertEquals("دوشنبه", DateConverter.getDayName(mehr));
        // The seconds are dropped and the hour is zero-padded.
        assertEquals("07:05", DateConverter.formatTime(mehr, false));
        // 07:05 falls before noon, so getAmPm must give the before-noon label.
        assertEquals("ق.ظ", DateUtils.getAmPm(mehr));
    }

    /** "Now" is the server's clock once MainActivity has set the offset, across a month end too. */
    @Test
    public void nowFollowsServerTimeSetByMainActivity() {
        Calendar server = Calendar.getInstance();
        // Adding 40 days always crosses at least one month end, and 187 minutes (3 h 7 min) keeps
        // the offset from being a whole number of hours.
        server.add(Calendar.DAY_OF_YEAR, 40);
        server.add(Calendar.MINUTE, 187);
        // buildActivity(...).get() gives the activity without running its lifecycle; only
        // setTimeOffset is needed from it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.setTimeOffset(server);

        long diff = DateConverter.now().getTimeInMillis() - server.getTimeInMillis();
        // The 5-second tolerance covers the time that passes between building server and calling
        // now().
        assertTrue("off by " + diff, Math.abs(diff) < 5000);
        Calendar tomorrow = (Calendar) server.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        diff = DateConverter.daysFromToday(1).getTimeInMillis() - tomorrow.getTimeInMillis();
        assertTrue("off by " + diff, Math.abs(diff) < 5000);
        // dateFromOffset(1) must give tomorrow on the server clock as solar text, the same as
        // formatting the shifted calendar.
        assertEquals(DateUtils.formatDate(tomorrow), DateConverter.dateFromOffset(1));
    }
}
