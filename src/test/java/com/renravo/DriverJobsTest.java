/*
 * Drives the app's driver-side screens end to end under Robolectric: each test creates users and
 * trips through direct SOAP calls, then starts activities from parcelled intents, taps views and
 * dialog buttons, and checks both the screens and what the server stores. The app keeps its state
 * in statics such as the current user, the session flag, fragment instances and the date offset,
 * and these outlive a test in the shared JVM, so setUp resets them every time. Screens are chained
 * by open, which waits for the next for-result intent of a given class and records it in started,
 * and by back, which returns the child's result through that recorded intent. Background work is
 * awaited with waitFor, which pumps the main looper in 20 ms steps for up to 15 seconds.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.directions.DirectionsFetcher;
import com.renravo.Tools.directions.PlacesAutocomplete;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.adapter.SearchableAdapter;
import com.renravo.model.CarInfo;
import com.renravo.model.NavigationMenuItem.MenuAction;
import com.renravo.model.NewTripData;
import com.renravo.model.Passenger;
import com.renravo.model.SeatOption;
import com.renravo.model.TripInfo;
import com.renravo.model.TripList;
import com.renravo.soap.RegisterAsPassengerTask;
import com.renravo.soap.SoapClient;
import com.renravo.util.SolarDateConverter;
import com.renravo.util.SolarDateConverter.IntHolder;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The driver's jobs through the app's screens and tasks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchApp.ToastWithView.class)
public class DriverJobsTest {
    /**
     * The intent that open last accepted. back hands results through it, and tests read its
     * requestCode, so back must follow the open of the same child with no other open in between.
     */
    private IntentForResult started;

    @Before
    public void setUp() throws Exception {
        LaunchApp.pointAtStandInServer(RuntimeEnvironment.getApplication());
        SoapClient.setEndpoint(RuntimeEnvironment.getApplication(), null); // as MainActivity does on start
        // With both permissions granted up front, the app's permission checks for phone state and
        // fine location succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // With no current user and the session flag off, each test starts logged out, so startMain
        // really waits for a fresh login.
        ProfileFragment.currentUser = null;
        UserSession.loggedIn = false;
        // Clearing these instances matters because waitFor conditions such as
        // TripManagerFragment.instance != null would otherwise be met by a fragment left over from
        // an earlier test.
        MainActivity.instance = null;
        TripManagerFragment.instance = null;
        TripManagerFragment.pendingTripId = -1;
        TripManagerFragment.reloadRequested = false;
        UpdateTripInfoActivity.repeatTemplate = null;
        PlacesAutocomplete.predictions = null;
        // A fresh Offset drops any clock shift a test made, such as the minuteOffset set in the
        // rating test.
        DateUtils.DateConverter.offset = new DateUtils.DateConverter.Offset();
    }

    // ---- jobs

    @Test
    public void manageTripsListsMyTripsAndOffersThreeEarlierRoutes() throws Exception {
        signUp("ali@example.com", "M");
        for (String[] route : new String[][] {{"رشت", "ساری"}, {"قم", "تهران"}, {"تهران", "کرج"}, {"یزد", "کرمان"}, {"تهران", "کرج"}})
            postTrip(days(1), route[0], route[1]); // newest first: two routes, the first again, two more
        MainActivity main = manageTrips();
        // All five posts appear as rows, the repeated route included.
        assertEquals(5, rows().getAdapter().getCount());

        // With trips on the list, the New-trip menu item shows a template dialog rather than
        // opening the form straight away. Its three options are distinct routes, newest first.
        // Reversing the posting order gives posts five, four, three and two; post three repeats
        // post five and is skipped, so post two fills the third option and post one is never
        // offered.
        shadowOf(main).clickMenuItem(R.id.btnNewtripMenuItem);
        Dialog templates = ShadowDialog.getLatestDialog();
        assertEquals("تهران به کرج", text(templates.findViewById(R.id.rbOption1)));
        assertEquals("یزد به کرمان", text(templates.findViewById(R.id.rbOption2)));
        assertEquals("قم به تهران", text(templates.findViewById(R.id.rbOption3)));
        // Picking a template and continuing opens the form with that route already filled in.
        templates.findViewById(R.id.rbOption3).performClick();
        templates.findViewById(R.id.btnContinue).performClick();
        UpdateTripInfoActivity form = open(main, UpdateTripInfoActivity.class);
        assertEquals("قم", text(form.findViewById(R.id.txtFromCity)));
    }

    @Test
    public void postTripThenItsReturnTrip() throws Exception {
        signUp("ali@example.com", "M");
        MainActivity main = startMain();
        main.navigateTo(MenuAction.NewTrip); // no trips yet: the form opens without the template dialog
        UpdateTripInfoActivity form = open(main, UpdateTripInfoActivity.class);
        fill(form, "تهران", "کرج", "18:30");
        // The music box is ticked here so the return form can later be shown to copy it.
        form.findViewById(R.id.chkMusic).performClick();
        save(form, "آیا از ثبت آگهی جدید اطمینان دارید؟");
        // The post-save dialog's return-trip button finishes the form with result code 9. back
        // then delivers that code to MainActivity, which starts the second form that is opened
        // next.
        press("ثبت سفر بازگشت");
        assertEquals(9, shadowOf(form).getResultCode());
        back(form, main);
        // The trip list reloads on its own; the test waits until it holds exactly the one posted
        // trip.
        waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getCount() == 1);
        TripInfo posted = TripManagerFragment.instance.tripData.trips.get(0);
        // Only the formatted dates are compared, so the time the form sent does not affect the
        // check.
        assertEquals(DateUtils.formatDate(days(1)), DateUtils.formatDate(posted.departureTime));
        assertTrue(posted.music);

        // The return form swaps the route: its origin and origin detail come from the first trip's
        // destination and destination detail, and the music flag is carried over.
        UpdateTripInfoActivity returnForm = open(main, UpdateTripInfoActivity.class);
        Robolectric.buildActivity(UpdateTripInfoActivity.class, LaunchApp.parceled(started.intent)).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // the same form left at once: its notice stays away
        assertEquals("کرج", text(returnForm.findViewById(R.id.txtFromCity)));
        assertEquals("میدان توحید", text(returnForm.findViewById(R.id.txtFromDetail)));
        assertEquals("تهران", text(returnForm.findViewById(R.id.txtToCity)));
        assertTrue(((android.widget.CheckBox) returnForm.findViewById(R.id.chkMusic)).isChecked());
    }

    @Test
    public void weeklyRepeatMakesTheSeriesAndALaterSingleTripStaysSingle() throws Exception {
        signUp("ali@example.com", "M");
        UpdateTripInfoActivity form = newTripForm();
        fill(form, "تهران", "کرج", "07:30");
        form.findViewById(R.id.lblRepeat).performClick();
        ((com.renravo.solardatepicker.SolarDatePicker) form.findViewById(R.id.btnDepartureDate)).setDate(days(1));
        form.findViewById(R.id.imgThursday).performClick(); // Saturday..Wednesday are on already
        ((TextView) form.findViewById(R.id.txtDepartureTimeThursdays)).setText("10:00");
        ((Spinner) form.findViewById(R.id.spDaysCount)).setSelection(1); // one week
        // The one-week spinner choice shows up as 7 days in the confirmation question.
        save(form, "آیا از ثبت آگهی برای 7 روز آینده اطمینان دارید؟");
        // Dismisses the dialog shown after saving with its negative button, so no return trip is
        // started.
        press("خیر");
        List<TripInfo> series = myTrips();
        assertEquals(6, series.size()); // one week without Friday
        for (TripInfo trip : series) {
            boolean thursday = trip.departureTime.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
            // Thursday's trip uses the separate Thursday time and every other day uses the common
            // time. All trips share the seven-flag pattern with only the last flag off, which
            // matches the six trips.
            assertEquals(thursday ? "10:00" : "07:30", DateUtils.DateConverter.formatTime(trip.departureTime, false));
            assertEquals("1111110", trip.repeatTemplate.weeklyPattern);
        }

        form = newTripForm();
        fill(form, "کرج", "تهران", "19:00");
        save(form, "آیا از ثبت آگهی جدید اطمینان دارید؟");
        // A later post without repeat adds exactly one trip: 6 + 1 = 7.
        assertEquals(7, myTrips().size());

        MainActivity main = manageTrips();
        contextItem(1, "ویرایش"); // the newest trip of the series
        // Choosing to apply changes to every repeat sets updateAllRepeats, and the form then
        // disables the departure-date picker.
        press("کلیه آگهی ها");
        UpdateTripInfoActivity edit = open(main, UpdateTripInfoActivity.class);
        assertTrue(edit.updateAllRepeats);
        assertFalse(edit.findViewById(R.id.btnDepartureDate).isEnabled());
    }

    @Test
    public void routeIsPickedOnTheMapAndShownReadOnlyFromTheDetails() throws Exception {
        ShadowChoreographer.setPaused(true); // frames as on a device: the map lays out its buttons on every layout
        signUp("ali@example.com", "M");
        startMain();
        UpdateTripInfoActivity form = newTripForm();
        // The form opens the map for a result with request code 801; the details screen later uses
        // 802 for the read-only view.
        click(form.findViewById(R.id.imgChooseFromMap));
        MapActivity map = open(form, MapActivity.class);
        assertEquals(801, started.requestCode);
        // The from-point button only becomes visible once the map is ready, so searching before
        // that would have nothing to place.
        waitFor(() -> map.findViewById(R.id.btnFromPoint).getVisibility() == View.VISIBLE);
        searchPlace(map, "آزادی");
        // The camera is moved by the search, then placed as the origin; the same is done for the
        // destination, and the route is then drawn.
        click(map.findViewById(R.id.btnFromPoint));
        searchPlace(map, "کرج");
        click(map.findViewById(R.id.btnToPoint));
        waitFor(() -> !map.polylines.isEmpty()); // the route from the directions stand-in
        map.onStop(); // the user leaves the app and comes back
        map.onStart();
        for (int i = 0; i < 3; i++) idle(); // connected again, then the map would be handed over again
        assertEquals(View.GONE, map.findViewById(R.id.btnFromPoint).getVisibility()); // the placed route stays as it was
        // OK finishes the map with result code 0. back hands that code and the chosen points to
        // the form.
        click(map.findViewById(R.id.btnOk));
        waitFor(map::isFinishing);
        assertEquals(0, shadowOf(map).getResultCode());
        back(map, form);
        // The form's coordinates are those the place-search replies gave, checked to three
        // decimals. The map snapshot becomes visible once a route exists.
        assertEquals(35.6997, form.fromLocation.latitude, 1e-3);
        assertEquals(50.9391, form.toLocation.longitude, 1e-3);
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgMapSnapShot).getVisibility());

        fill(form, "تهران", "کرج", "08:00");
        save(form, "آیا از ثبت آگهی جدید اطمینان دارید؟");
        TripInfo trip = myTrips().get(0);
        // The posted trip is opened the way the search list opens it, so the details screen
        // behaves as it does for search results.
        TripInfoActivity details = start(TripInfoActivity.class, details(trip));
        click(details.findViewById(R.id.btnMap));
        MapActivity view = open(details, MapActivity.class);
        assertEquals(802, started.requestCode);
        waitFor(() -> !view.polylines.isEmpty());
        // In this read-only view the route is drawn but the from-point button stays INVISIBLE, so
        // the points can't be changed.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnFromPoint).getVisibility());
    }

    @Test
    public void viewEditFullDeleteAndEndATrip() throws Exception {
        signUp("ali@example.com", "M");
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        // postTrip calls the server directly, so a departure in the past is accepted here even
        // though the form rejects it. Newest first, row 0 is the trip two days out and row 1 is
        // this one.
        postTrip(hourAgo, "قم", "تهران");
        postTrip(days(2), "تهران", "کرج");
        MainActivity main = manageTrips();

        contextItem(0, "مشاهده آگهی");
        UpdateTripInfoActivity show = open(main, UpdateTripInfoActivity.class);
        // View mode reuses the edit form but hides its save button.
        assertEquals(View.GONE, show.findViewById(R.id.btnSave).getVisibility());

        contextItem(0, "ویرایش");
        UpdateTripInfoActivity edit = open(main, UpdateTripInfoActivity.class);
        ((TextView) edit.findViewById(R.id.txtDepartureTime)).setText("21:15");
        save(edit, "تغییرات اعمال گردد؟");
        press("تائید");
        back(edit, main);
        // Success is judged by what the server returns, not by the form, so the test waits until
        // the stored time reads 21:15.
        waitFor(() -> "21:15".equals(DateUtils.DateConverter.formatTime(myTrips().get(0).departureTime, false)));

        // The same menu item toggles the full flag. The first choice sets it and shows the notice;
        // the second choice clears it.
        contextItem(0, "همه صندلی ها پر شد");
        press("بله");
        waitFor(() -> dialogText().contains("دیگر در دسترس متقاضیان قرار نخواهد گرفت"));
        assertTrue(myTrips().get(0).full);
        contextItem(0, "همه صندلی ها پر شد"); // checked now: opens the trip again
        press("بله");
        waitFor(() -> !myTrips().get(0).full);

        contextItem(0, "درخواستهای همسفری");
        // This system property slows the server's replies, so the list is still loading when the
        // screen is recreated.
        System.setProperty("standin.delayMs", "500");
        open(main, PassengersActivity.class).recreate(); // the screen turns while its list loads
        System.clearProperty("standin.delayMs");
        waitFor(() -> dialogText().contains("تا این لحظه هیچ فردی"));
        // The sleep outlasts the 500 ms delay, so any late reply to the destroyed screen has
        // arrived before the count. Splitting the text on the phrase gives one more piece than the
        // number of times it occurs, so a result of 1 means only the new screen showed its
        // empty-list notice.
        Thread.sleep(600);
        idle();
        assertEquals(1, dialogText().split("تا این لحظه هیچ فردی", -1).length - 1); // only the new screen's

        // Ending row 1, the trip that has already left, marks it done. Answering yes to the rating
        // question then opens the passenger list.
        contextItem(1, "ثبت پایان سفر");
        press("بله");
        waitFor(() -> dialogText().contains("هم اکنون نظر میدهید؟"));
        assertTrue(myTrips().get(1).done);
        press("بله");
        open(main, PassengersActivity.class);

        // After deleting row 0, exactly one row is left, both on screen and on the server.
        contextItem(0, "حذف");
        press("بله");
        waitFor(() -> rows().getAdapter().getCount() == 1);
        assertEquals(1, myTrips().size());
    }

    @Test
    public void passengersAreAcceptedRejectedAndRatedAfterTheTrip() throws Exception {
        Calendar soon = Calendar.getInstance();
        // The departure is only two minutes away, so the later clock shift can carry the trip into
        // the past.
        soon.add(Calendar.MINUTE, 2);
        UserProfile driver = signUp("ali@example.com", "M");
        long tripId = postTrip(soon, "تهران", "کرج");
        startMain();
        // requestSeat signs in as each passenger, so the driver must log in again before the
        // driver's screens are used.
        requestSeat("sara@example.com", "F", tripId);
        requestSeat("reza@example.com", "M", tripId);
        login(driver.email);
        MainActivity main = start(MainActivity.class, new Intent() // as the notification of a request opens it
                .putExtra("directOpen", "passengers").putExtra("directOpenRefId", tripId));
        PassengersActivity passengers = open(main, PassengersActivity.class);
        ListView list = passengers.findViewById(R.id.lstResults);
        // getChildCount counts laid-out row views, so this waits until both requests are actually
        // drawn and not just held by the adapter.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);

        PassengerInfoActivity sara = openRow(passengers, list, 0);
        assertEquals("sara Test", text(sara.findViewById(R.id.lblNameFamily)));
        click(sara.findViewById(R.id.imgProfileImage));
        Intent photo = shadowOf(sara).getNextStartedActivity();
        // The viewer gets the full-size image URL: it keeps the sex parameter at its end and has
        // no thumbnail marker.
        assertTrue(photo.getStringExtra("src").endsWith("&sex=F") && !photo.getStringExtra("src").contains("_thumb"));
        ImageViewerActivity viewer = start(ImageViewerActivity.class, photo);
        ImageView image = viewer.findViewById(R.id.imageView);
        // The finger goes down at x 10, then moves and lifts at x 60. The image matrix's x
        // translation, at index 2 of its values, therefore ends at 60 - 10 = 50.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : 60, 20, 0));
        float[] values = new float[9];
        viewer.matrix.getValues(values);
        assertEquals(50, values[2], 0.5); // dragged by the finger
        // Accepting asks for confirmation, waits for the server's reply and then shows the
        // accepted badge.
        click(sara.findViewById(R.id.btnAccept));
        press("بله");
        waitFor(() -> dialogText().contains("تائید شما ثبت شد"));
        press("تائید");
        assertEquals(View.VISIBLE, sara.findViewById(R.id.imgAccepted).getVisibility());
        click(sara.findViewById(R.id.btnReturn));
        back(sara, passengers);

        PassengerInfoActivity reza = openRow(passengers, list, 1);
        // Deleting the second request removes it from the list that the result refreshes, leaving
        // a count of 1.
        click(reza.findViewById(R.id.btnDelete));
        press("بله");
        waitFor(() -> dialogText().contains("درخواست حذف گردید"));
        press("تائید");
        back(reza, passengers);
        assertEquals(1, list.getAdapter().getCount());
        // Had the screen turned meanwhile, the result comes before its new list and then finds reza gone.
        PassengersActivity turned = Robolectric.buildActivity(PassengersActivity.class, passengers.getIntent()).setup().get();
        // The same deletion result is delivered twice, first before the new screen's list has
        // loaded and again after it. The list must still end with one passenger and no error.
        turned.onActivityResult(0, shadowOf(reza).getResultCode(), shadowOf(reza).getResultIntent());
        waitFor(() -> turned.passengers != null);
        turned.onActivityResult(0, shadowOf(reza).getResultCode(), shadowOf(reza).getResultIntent());
        assertEquals(1, turned.passengers.size());
        passengers.finish();

        DateUtils.DateConverter.offset.minuteOffset = 15; // the trip left five minutes ago
        // Ending the trip and answering yes opens a passenger list that holds only the accepted
        // passenger.
        contextItem(0, "ثبت پایان سفر");
        press("بله");
        waitFor(() -> dialogText().contains("هم اکنون نظر میدهید؟"));
        press("بله");
        PassengersActivity afterTrip = open(main, PassengersActivity.class);
        ListView rated = afterTrip.findViewById(R.id.lstResults);
        waitFor(() -> rated.getAdapter() != null && rated.getChildCount() == 1);
        PassengerInfoActivity rating = openRow(afterTrip, rated, 0);
        // After the trip the rating panel is shown. Setting four stars and submitting gets the
        // thank-you reply.
        assertEquals(View.VISIBLE, rating.findViewById(R.id.panelRating).getVisibility());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        click(rating.findViewById(R.id.btnSubmitRating));
        waitFor(() -> dialogText().contains("با تشکر از نظر شما"));
    }

    // ---- rules the jobs rest on

    @Test
    public void postFormKeepsTheDateWithinSixtyDaysAndOutOfThePast() throws Exception {
        // user() builds a bare local profile with no server account, which is enough for the
        // form's own checks.
        user("M");
        UpdateTripInfoActivity form = newTripForm();
        fill(form, "تهران", "کرج", "10:00");
        ((com.renravo.solardatepicker.SolarDatePicker) form.findViewById(R.id.btnDepartureDate)).setDate(days(61));
        // Saving checks the date before asking anything. Day 61 fails the 60-day limit and day -1
        // fails the past-date rule.
        click(form.findViewById(R.id.btnSave));
        assertTrue(dialogText().contains("تاریخ حرکت میتواند حداکثر تا 60 روز آینده باشد"));
        press("تائید");
        ((com.renravo.solardatepicker.SolarDatePicker) form.findViewById(R.id.btnDepartureDate)).setDate(days(-1));
        click(form.findViewById(R.id.btnSave));
        assertTrue(dialogText().contains("تاریخ حرکت نمیتواند در گذشته باشد"));
    }

    @Test
    public void onlyWomenMayPostLadiesOnlyTrips() throws Exception {
        user("M");
        assertFalse(newTripForm().findViewById(R.id.chkLadiesOnly).isEnabled());
        // Lowercase "f" still enables the ladies-only box, so the form accepts that form of the
        // value as well as uppercase.
        user("f");
        assertTrue(newTripForm().findViewById(R.id.chkLadiesOnly).isEnabled());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void passengerDetailsShowThePassengersOwnPhotoAndSexBadge() throws Exception {
        TripInfo trip = new TripInfo(1);
        trip.departureTime = days(1);
        // The trip carries the driver's photo. The passenger's own URL has an empty image name, so
        // the screen must not fall back on the driver's picture.
        trip.userImage = "http://127.0.0.1/Image.ashx?img=u1_2_thumb.jpg&sex=M"; // the driver has a photo
        Passenger woman = Passenger.parseList(AppUtils.urlEncode("[{\"ID\":5,\"UserId\":2,\"FirstName\":\"S\","
                + "\"Surname\":\"A\",\"NationalID\":\"\",\"Sex\":\"F\",\"Age\":30,\"Married\":false,\"CellPhone1\":\"09351111111\","
                + "\"CellPhone2\":\"09352222222\",\"ImageUrl\":\"http://127.0.0.1/Image.ashx?img=&sex=F\","
                + "\"RegisterAsPassengerDateTimeStr\":\"1405/09/24 10:00:00\",\"Accepted\":false,\"Count\":1,"
                + "\"PassengerSexVerified\":true}]")).get(0);
        PassengerInfoActivity info = start(PassengerInfoActivity.class,
                new Intent().putExtra("passenger", woman).putExtra("tripInfo", trip));
        assertEquals(View.VISIBLE, info.findViewById(R.id.imgSexVerified).getVisibility());
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) info.findViewById(R.id.imgProfileImage)).getDrawable()).getBitmap();
        android.graphics.Bitmap icon = android.graphics.BitmapFactory.decodeResource(info.getResources(), R.drawable.user_woman_driver_72);
        // The centre pixel of the shown image matches the woman icon, so the passenger's sex
        // decides the placeholder.
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        click(info.findViewById(R.id.imgCall)); // two numbers: the first is dialled
        assertEquals("tel:09351111111", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void placeSearchChangesTheShownPlacesOnlyWhenItPublishesThemAndWithoutAReplyOffersNothing() throws Exception {
        SearchableAdapter adapter = new SearchableAdapter(RuntimeEnvironment.getApplication(), R.layout.places_search_item);
        android.widget.Filter filter = adapter.getFilter();
        // A Robolectric filter runs and publishes at once, so the count taken here is what the
        // list shows.
        filter.filter("تهران"); // Robolectric filters at once, on this thread
        int shown = adapter.getCount();
        java.lang.reflect.Method worker = android.widget.Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        worker.setAccessible(true);
        // Running only the background half, performFiltering, must leave the adapter unchanged;
        // the count may change only when results are published.
        worker.invoke(filter, "کرج"); // what a device runs on the filter's own thread, while the list shows
        assertEquals(shown, adapter.getCount());

        // With the directions base URL pointing where nothing answers, the search fails. The
        // filter still completes, with a count of 0, and the adapter ends up empty.
        DirectionsFetcher.apiBaseUrl = "http://127.0.0.1:1/maps/api/"; // nothing listens there
        int[] count = {-1};
        filter.filter("تهران", c -> count[0] = c);
        waitFor(() -> count[0] == 0);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void tripJsonKeepsFlagsUnderTheirOwnKeysATripWithoutSeatsAndPersianText() throws Exception {
        TripInfo trip = new TripInfo(3);
        // Every public String field gets a value, so the only gaps in the JSON are the keys
        // removed below.
        for (Field f : TripInfo.class.getFields())
            if (f.getType() == String.class) f.set(trip, "x");
        trip.departureTime = trip.registerTime = Calendar.getInstance();
        trip.seats = new ArrayList<>();
        trip.cellPhoneVerified = true;
        JSONObject noMidWay = new JSONObject(trip.toJson());
        noMidWay.remove("MidWay");
        // Dropping an unrelated key leaves the phone-verified flag intact, so each flag is read
        // from its own key.
        assertTrue(new TripInfo(noMidWay).cellPhoneVerified);
        JSONObject noPhoneFlag = new JSONObject(trip.toJson());
        noPhoneFlag.remove("CellPhoneVerified");
        // A missing CellPhoneVerified key does not stop parsing; the trip still counts as loaded.
        assertTrue(new TripInfo(noPhoneFlag).loaded);
        trip.seats = null;
        // A trip with null seats still serialises and parses back.
        assertTrue(TripInfo.fromJson(trip.toJson()).loaded);
        String text = "سفر تهران به مشهد، با توقف کوتاه در نیشابور";
        // Compressing and decompressing keeps non-ASCII text unchanged.
        assertEquals(text, AppUtils.gzipDecompress(AppUtils.gzipCompress(text)));
    }

    @Test
    public void solarDatesRoundTripInTheYearsAroundNow() {
        // 1403 is a leap year, 1404 is not: Esfand 30, 1403 was 20 March 2025.
        assertEquals("1403/12/30", convert(true, 2025, 3, 20));
        // The same date is converted both ways, once to solar and once back to Gregorian.
        assertEquals("1405/9/24", convert(true, 2026, 12, 15));
        assertEquals("2026/12/15", convert(false, 1405, 9, 24));
        // Six years of consecutive days, each passed through formatDate and then parseDate, must
        // come back as the same instant.
        Calendar day = new java.util.GregorianCalendar(2024, 0, 1);
        for (int i = 0; i < 366 * 6; i++, day.add(Calendar.DAY_OF_MONTH, 1))
            assertEquals(day.getTime(), DateUtils.DateConverter.parseDate(DateUtils.formatDate(day)).getTime());
    }

    // ---- helpers

    private static String convert(boolean toSolar, int y, int m, int d) {
        // The converters change the holders in place and return whether they succeeded, which is
        // asserted before the holders are read.
        IntHolder year = new IntHolder(y), month = new IntHolder(m), day = new IntHolder(d);
        assertTrue(toSolar ? SolarDateConverter.gregorianToSolar(year, month, day)
                : SolarDateConverter.solarToGregorian(year, month, day));
        return year.value + "/" + month.value + "/" + day.value;
    }

    /** A SOAP call as the tasks make it; values go as given. */
    private static String call(String method, Object... nameValue) {
        // Parameters come as name, value pairs, and each is sent as a String type. String.valueOf
        // turns a null reply into the text "null".
        SoapObject request = SoapClient.createRequest(method);
        for (int i = 0; i < nameValue.length; i += 2)
            SoapClient.addParameter(request, (String) nameValue[i], nameValue[i + 1], String.class);
        return String.valueOf(SoapClient.invoke(request).value);
    }

    /** Registers a user with a photo, a bank card and a car (the trip gates) and logs in as that user. */
    private static UserProfile signUp(String email, String sex) throws Exception {
        // The account is built with the same password and device values that login later sends, so
        // CheckLogin matches it.
        UserProfile user = new UserProfile("", false, "secret", email.substring(0, email.indexOf('@')), "Test", "",
                sex, null, "", false, "", false, "", "", "", "", "", email, "", "", "imei", "id", "1", null);
        user.bankAccountNo = "6037991234567890";
        call("RegisterUser", "registerInfoJsonStr", AppUtils.urlEncode(user.toJson()));
        // UploadImage and UpdateUserCarInfo carry no user id, so they are only called after the
        // session exists.
        login(email);
        call("UploadImage", "jpegBase64", "/9j/4AAQ", "type", "ProfilePhoto");
        call("UpdateUserCarInfo", "carInfoJsonStr", AppUtils.urlEncode(new CarInfo("پراید", "1395", "سفید", "12ب345").toJson()));
        // The second login returns a profile that already includes the photo and the car.
        return login(email);
    }

    /** Logs in and keeps the profile as the app does after a login. */
    private static UserProfile login(String email) {
        String reply = call("CheckLogin", "userInfoJsonStr",
                AppUtils.urlEncode(new DeviceInfo("imei", "test", email, "", "secret", "id", "1").toJson()));
        ProfileFragment.currentUser = UserProfile.fromJson(reply);
        // saveProfile needs a Context, so a throwaway created Activity is supplied.
        UserSession.saveProfile(Robolectric.buildActivity(Activity.class).create().get(), ProfileFragment.currentUser);
        return ProfileFragment.currentUser;
    }

    private static void user(String sex) {
        ProfileFragment.currentUser = new UserProfile();
        ProfileFragment.currentUser.sex = sex;
    }

    private static long postTrip(Calendar departure, String from, String to) {
        NewTripData trip = new NewTripData(departure, from, null, "میدان آزادی", to, null, "میدان توحید", "", "",
                false, false, false, false, false, false, false, (byte) 0, (byte) 1);
        trip.seats = Collections.singletonList(new SeatOption(250000, (byte) 3, "عقب"));
        // The server replies with the new trip's id, which the tests later use for GetTrip and for
        // notification extras.
        return Long.parseLong(call("RegisterTrip", "registerTripInfoJsonStr", AppUtils.urlEncode(trip.toJson())));
    }

    /** A passenger signs up and asks for a seat from the trip's details, through RegisterAsPassengerTask. */
    private void requestSeat(String email, String sex, long tripId) throws Exception {
        signUp(email, sex);
        // The passenger opens the trip's details first, because RegisterAsPassengerTask is started
        // from that screen.
        TripInfo trip = decode(call("GetTrip", "tripId", tripId)).get(0);
        TripInfoActivity details = start(TripInfoActivity.class, details(trip));
        RegisterAsPassengerTask.start(tripId, (byte) 1, "یک چمدان", details);
        // The task runs in the background, so the test polls the server until the trip shows the
        // session user as a passenger.
        waitFor(() -> decode(call("GetTrip", "tripId", tripId)).get(0).isNowPassenger);
    }

    /** The session user's trips, newest first, read as GetUserTripsTask reads them. */
    private static List<TripInfo> myTrips() throws Exception {
        // A count of 0 is sent exactly as GetUserTripsTask sends it.
        return decode(call("GetUserTrips", "count", 0));
    }

    private static List<TripInfo> decode(String reply) throws Exception {
        // A reply beginning with '#' is read as no trips.
        if (reply.startsWith("#")) return new ArrayList<>();
        // Otherwise the reply is Base64 text that is gunzipped and then URL-decoded before being
        // parsed as a TripList.
        String json = AppUtils.gzipDecompress(Base64.decode(reply, Base64.DEFAULT));
        return TripList.fromJson(URLDecoder.decode(json, "UTF-8")).trips;
    }

    private static Calendar days(int n) {
        return DateUtils.DateConverter.daysFromToday(n);
    }

    /** The app starts with the saved profile and logs in with it. */
    private static MainActivity startMain() throws Exception {
        // The null intent starts the app as a launcher would, and it then logs in with the saved
        // profile on its own.
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> UserSession.loggedIn);
        return main;
    }

    private MainActivity manageTrips() throws Exception {
        MainActivity main = startMain();
        main.navigateTo(MenuAction.ManageTrips);
        // The fragment instance appears before its list adapter, so the test waits for both.
        waitFor(() -> TripManagerFragment.instance != null && rows().getAdapter() != null);
        return main;
    }

    private static ListView rows() {
        return TripManagerFragment.instance.tripList;
    }

    /** Taps a trip row, which opens its context menu, and picks the item. */
    private static void contextItem(int row, String title) throws Exception {
        ListView list = rows();
        // Idling first lays out the rows, so getChildAt returns the view that is clicked.
        idle();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // The row click shows an AlertDialog whose list holds MenuItems, and the item is matched
        // by its title.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()).equals(title)) {
                // The item is picked by position with no view; idling then runs whatever the
                // choice started.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    private PassengerInfoActivity openRow(PassengersActivity passengers, ListView list, int row) throws Exception {
        list.performItemClick(list.getChildAt(row), row, row);
        return open(passengers, PassengerInfoActivity.class);
    }

    /** A trip's details as the search list opens them. */
    private static Intent details(TripInfo trip) {
        return new Intent().putExtra("trip", trip).putExtra("caller", SearchFragment.class.getSimpleName());
    }

    private static UpdateTripInfoActivity newTripForm() {
        // The task type is passed as the enum's ordinal, the form the activity reads.
        return start(UpdateTripInfoActivity.class,
                new Intent().putExtra("taskType", UpdateTripInfoActivity.TaskType.NEW.ordinal()));
    }

    private static void fill(UpdateTripInfoActivity form, String from, String to, String time) {
        ((TextView) form.findViewById(R.id.txtFromCity)).setText(from);
        ((TextView) form.findViewById(R.id.txtFromDetail)).setText("میدان آزادی");
        ((TextView) form.findViewById(R.id.txtToCity)).setText(to);
        ((TextView) form.findViewById(R.id.txtToDetail)).setText("میدان توحید");
        ((TextView) form.findViewById(R.id.txtDepartureTime)).setText(time);
        ((TextView) form.findViewById(R.id.txtSeatCount)).setText("3");
        ((TextView) form.findViewById(R.id.txtSeatPrice)).setText("25000");
    }

    /** Presses save, checks the question and confirms; waits for the server's answer. */
    private static void save(UpdateTripInfoActivity form, String question) throws Exception {
        click(form.findViewById(R.id.btnSave));
        // The dialog text is the failure message, so a mismatch shows which question actually
        // appeared.
        assertTrue(dialogText(), dialogText().contains(question));
        press("بله");
        // Every success reply shown after saving contains the same phrase, so this one wait serves
        // every kind of save.
        waitFor(() -> dialogText().contains("آگهی شما"));
    }

    /** Types into the place search and picks the first place its drop-down offers. */
    private static void searchPlace(MapActivity map, String typed) throws Exception {
        click(map.findViewById(R.id.lblPlaceSearch));
        AutoCompleteTextView input = map.findViewById(R.id.txtPlaceSearch);
        input.setText(typed);
        // The suggestions arrive asynchronously; the test waits until the adapter has some before
        // opening the drop-down.
        waitFor(() -> PlacesAutocomplete.predictions != null && input.getAdapter().getCount() > 0);
        input.showDropDown();
        // AutoCompleteTextView does not expose its popup list, so it is read from the private
        // field mPopup.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView places = ((android.widget.ListPopupWindow) popup.get(input)).getListView();
        waitFor(() -> places.getChildAt(0) != null);
        Object camera = map.map.getCameraPosition().target;
        places.performItemClick(places.getChildAt(0), 0, 0);
        // A pick is done when the camera's target is a different object, which is checked by
        // reference and not by value.
        waitFor(() -> map.map.getCameraPosition().target != camera);
        idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The intent is parcelled first, so extras reach the activity the way the system would
        // deliver them.
        T activity = Robolectric.buildActivity(type, intent == null ? null : LaunchApp.parceled(intent)).setup().get();
        idle();
        return activity;
    }

    /** The next activity of that type that from started, given its intent as the system hands it on. */
    private <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        // Each call to getNextStartedActivityForResult takes one started intent off the queue, so
        // intents for other classes are dropped while waiting.
        waitFor(() -> (started = shadowOf(from).getNextStartedActivityForResult()) != null
                && started.intent.getComponent() != null && type.getName().equals(started.intent.getComponent().getClassName()));
        return start(type, started.intent);
    }

    /** Hands the finished activity's result to the one that started it. */
    private void back(Activity child, Activity parent) {
        // The result intent is parcelled the same way as start intents. It arrives under the
        // recorded started intent, so it must belong to the last open.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
                LaunchApp.parceled(shadowOf(child).getResultIntent()));
        idle();
    }

    private static void click(View view) {
        // performClick returns false when no listener is set, so a dead control fails the test
        // here.
        assertTrue(view.performClick());
        idle();
    }

    /** The dialogs that show, newest first. */
    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) showing.add(0, dialog);
        return showing;
    }

    /** The messages of the dialogs that show. */
    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : dialogs()) {
            // Only dialogs that use the alert_message view add text; other dialogs contribute
            // nothing.
            TextView message = dialog.findViewById(R.id.alert_message);
            if (message != null) text.append(message.getText()).append('\n');
        }
        return text.toString();
    }

    /** Presses the button of the newest dialog that has it. */
    private static void press(String button) {
        for (Dialog dialog : dialogs()) {
            // The button is matched by its label, searching each dialog's whole view tree.
            View target = Screen.find(dialog.getWindow().getDecorView(), button);
            if (target != null) {
                click(target);
                return;
            }
        }
        throw new AssertionError("no dialog button " + button);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Twenty milliseconds of looper time runs posted work and short delays without jumping
        // past timed notices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The loop gives each round both looper time and real time, because server replies and
        // background tasks run on other threads.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
