/*
 * Runs the passenger's flows end to end under Robolectric, against a server reached through
 * SoapClient. Each test registers a driver and a passenger, builds trips by running the app's own
 * SOAP tasks synchronously, then starts real activities and fragments and drives them with clicks,
 * dialog presses and simulated push messages. The app keeps screens, the session and counters in
 * static fields, so every test resets them first. Replies arrive on other threads, so each check
 * follows a waitFor loop that idles the main looper until the condition holds or 15 seconds pass.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.renravo.Service.MyPushListener;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.PreferenceHelper;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.database.FavoriteTripDatabase;
import com.renravo.model.CarInfo;
import com.renravo.model.NewTripData;
import com.renravo.model.Passenger;
import com.renravo.model.SeatOption;
import com.renravo.model.TripInfo;
import com.renravo.model.TripInfoRepeatTemplate;
import com.renravo.soap.AcceptPassengerTask;
import com.renravo.soap.EditTripTask;
import com.renravo.soap.GetTripPassengersTask;
import com.renravo.soap.LoginTask;
import com.renravo.soap.RegisterTripTask;
import com.renravo.soap.RegisterUserTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The passenger's jobs through the app's screens and tasks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PassengerJobsTest {
    /**
     * Both accounts share this password; login sets it again on the parsed profile so that the
     * profile start saves carries it.
     */
    private static final String PASSWORD = "secret1";
    private static final String DRIVER = "driver@example.com", PASSENGER = "passenger@example.com";

    @Before
    public void startServer() throws Exception {
        // Runs before anything else in the test, so every SOAP call below goes to the configured
        // server.
        LaunchApp.pointAtStandInServer(RuntimeEnvironment.getApplication());
        SoapClient.setEndpoint(RuntimeEnvironment.getApplication(), null);
        // Built with get() and not setup(), so no lifecycle method runs; it only fills the static
        // slot until a test starts a real screen.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        // Screens, the session flag and counters live in static fields that outlive a test, so
        // each is cleared here or the previous test's screens and login would leak in.
        ProfileFragment.currentUser = null;
        UserSession.loggedIn = false;
        MainActivity.unreadAlerts = 0;
        MyTripsFragment.pendingTripId = -1;
        SearchFragment.instance = null;
        MyTripsFragment.instance = null;
        TripInfoActivity.instance = null;
        // Stored before any MainActivity is built, so every screen started later reads the same
        // first-run flag.
        PreferenceHelper.writeValue(RuntimeEnvironment.getApplication(), PreferenceHelper.PreferenceKeys.firstRunKey,
                false, boolean.class.getSimpleName());
        // Each register asserts the server answered OK, so setup fails at once if either account
        // cannot be created.
        register(DRIVER, "M");
        register(PASSENGER, "F");
    }

    @Test
    public void searchShowsTripsFindsARouteAndRemembersTheForm() throws Exception {
        login(DRIVER);
        // Both trips leave 24 hours from now from the same origin that tripData always uses, so
        // only the destination tells them apart.
        newTrip(24, "مشهد", null);
        newTrip(24, "اصفهان", null);
        start(null);
        final SearchFragment search = SearchFragment.instance;
        waitFor(() -> rows(search) == 2);

        // A destination that matches one of the two trips narrows the list from 2 rows to 1.
        search.fromCityInput.setText("تهران");
        search.toCityInput.setText("مشهد");
        search.searchButton.performClick();
        waitFor(() -> rows(search) == 1);
        assertEquals("تعداد نتایج: 1", text(search.rootView, R.id.txtStatistics));
        // Searching folds the search box away, and the search menu item brings it back.
        assertTrue(search.searchBoxHidden);
        shadowOf(MainActivity.instance).clickMenuItem(R.id.btnSearchMenuItem);
        assertFalse(search.searchBoxHidden);

        // No trip goes to this city, so the search shows a no-results dialog and empties the list,
        // and the count reads 0.
        search.toCityInput.setText("شیراز");
        search.searchButton.performClick();
        waitFor(() -> dialog().contains("هیچ نتیجه ای یافت نشد"));
        assertEquals(0, rows(search));
        assertEquals("تعداد نتایج: 0", text(search.rootView, R.id.txtStatistics));
        press("تائید");

        // A quotation mark in the input is refused before any request is sent, so the dialog is
        // checked at once with no waiting.
        search.toCityInput.setText("مشهد\"");
        search.searchButton.performClick();
        assertTrue(dialog().contains("از علائم در جستجو استفاده ننمائید"));

        // Within ten minutes a new screen shows the last page found at once, even with no server,
        // and the last form searched.
        PreferenceHelper.writeValue(RuntimeEnvironment.getApplication(),
                PreferenceHelper.PreferenceKeys.serverNameKey, "127.0.0.1:1", null);
        // The cache holds the last non-empty page (one row) while the form holds the last search
        // that was sent; the refused quoted input was never stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, rows(SearchFragment.instance));
        assertEquals("شیراز", SearchFragment.instance.toCityInput.getText().toString());
    }

    @Test
    public void pagingLoadsThirtyTripsAPageAndStopsAtTheLast() throws Exception {
        login(DRIVER);
        // i % 20 spreads the 31 departures over hours 24 to 43, so trips i and i + 20 share an
        // hour.
        for (int i = 0; i < 31; i++)
            newTrip(24 + i % 20, "مشهد", null);
        start(null);
        final SearchFragment search = SearchFragment.instance;
        waitFor(() -> rows(search) == 30);
        // The label shows both the rows loaded (30) and the server's total (31).
        assertEquals("تعداد نتایج: 30    تعداد کل نتایج: 31", text(search.rootView, R.id.txtStatistics));

        // Scrolling to the end appends a row with id -1 at index 30 while the next page loads, and
        // the row is then filled with the 31st trip.
        search.resultsList.scrollBy(0, 100000);
        assertEquals(-1, search.tripList.trips.get(30).id);
        waitFor(() -> search.tripList.trips.get(30).id != -1);
        // The second page was the last, so a further scroll loads nothing and the count stays at
        // 31.
        search.resultsList.scrollBy(0, 100000);
        idle();
        assertEquals(31, rows(search));

        // A second page of three trips: the list is told of each row it gains.
        newTrip(30, "مشهد", null);
        newTrip(30, "مشهد", null);
        // The two new trips bring the total to 33, so reloading page 1 gives 30 rows and the next
        // page will give 3.
        search.loadResults(true, 1);
        waitFor(() -> rows(search) == 30);
        // Starts at the 30 rows present. Only insert and remove notices change it, so a change
        // reported only as a whole-list refresh would leave it at 30.
        final int[] told = {30};
        search.resultsList.getAdapter().registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) { told[0] += count; }
            public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });
        search.resultsList.scrollBy(0, 100000);
        waitFor(() -> search.tripList.trips.get(30).id != -1);
        // Reaches 33 only if every inserted and removed row was reported, for example 30 + 1
        // loading row − 1 + 3 trips.
        assertEquals(33, told[0]);
    }

    @Test
    public void tripDetailsShowRouteSeatsOptionsAndHideTheContactAndPlate() throws Exception {
        login(DRIVER);
        // Sent as a raw request while the driver is logged in, so the car, and its plate ending in
        // 67, belong to the driver's trips.
        org.ksoap2.serialization.SoapObject car = SoapClient.createRequest("UpdateUserCarInfo");
        SoapClient.addParameter(car, "carInfoJsonStr",
                AppUtils.urlEncode(new CarInfo("پراید", "1395", "سفید", "12ب34567").toJson()), String.class);
        SoapClient.invoke(car);
        // Giving destination coordinates also makes tripData set origin coordinates, which the map
        // intent carries.
        newTrip(24, "مشهد", new LatLng(36.3, 59.6));
        // Started with no account, so the contact and the seat request are replaced by sign-in
        // prompts.
        MainActivity main = start(null);
        waitFor(() -> rows(SearchFragment.instance) == 1);
        TripInfoActivity info = openRow(main, 0);

        assertEquals("مشهد", text(info, R.id.lblTitleToCity));
        assertEquals("برای مشاهده وارد سیستم شوید", text(info, R.id.lblContactDriver));
        assertEquals("برای رزرو صندلی، وارد حساب خود شوید یا ثبت نام کنید", text(info, R.id.lblMessage));
        // The plate's last two digits appear in no view's text.
        assertFalse(Screen.dump(info.getWindow().getDecorView()).contains("\"67\""));
        // The single seat option is stored as 500000 and shows as 50,000 tomans, a tenth of the
        // stored number.
        assertTrue(Screen.dump(info.findViewById(R.id.laySeatsContainer)).contains("50,000 تومان"));
        // tripData passes every option flag as false, so the smoke-free icon uses its "no"
        // drawable.
        assertEquals(R.drawable.smoke_free_no, shadowOf(((ImageView) info.findViewById(R.id.imgSmokeFree))
                .getDrawable()).getCreatedFromResId());
        info.findViewById(R.id.imgDriverImage).performClick();
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.btnMap).performClick();
        assertEquals(36.3, shadowOf(info).getNextStartedActivityForResult().intent.getDoubleExtra("toLat", 0), 1e-9);
    }

    @Test
    public void seatRequestAndItsCancelShowInDetailsAndInTheRow() throws Exception {
        login(DRIVER);
        newTrip(24, "مشهد", null);
        MainActivity main = start(PASSENGER);
        final SearchFragment search = SearchFragment.instance;
        // Loads page 1 again now that start has waited for the passenger's login.
        search.loadResults(true, 1);
        waitFor(() -> rows(search) == 1);
        final TripInfoActivity info = openRow(main, 0);

        info.findViewById(R.id.btnRegisterAsPassenger).performClick();
        // Ticking the checkbox enables the comment field, and spinner index 1 asks for two seats,
        // which the details message then reports.
        info.requestDialog.findViewById(R.id.chkRequestComment).performClick();
        ((TextView) info.requestDialog.findViewById(R.id.txtRequestComment)).setText("دو نفر");
        ((android.widget.Spinner) info.requestDialog.findViewById(R.id.spPassengerCount)).setSelection(1);
        info.requestDialog.findViewById(R.id.btnRegisterAsPassenger).performClick();
        // Confirms the request in the dialog that follows; the reply arrives later, so the message
        // is polled.
        press("ادامه");
        waitFor(() -> text(info, R.id.lblMessage).startsWith("2 صندلی درخواست شده"));
        info.findViewById(R.id.btnReturn).performClick();
        // The result passes back to the main screen, which marks the row's status icon visible.
        returnTo(main, info);
        assertEquals(View.VISIBLE, statusIcon(search).getVisibility());

        final TripInfoActivity again = openRow(main, 0);
        // Cancelling also needs a confirm and then an acknowledgement, after which the seat
        // request panel shows again.
        again.findViewById(R.id.btnCancelRegisterPassenger).performClick();
        press("ادامه");
        waitFor(() -> dialog().contains("درخواست سفر شما لغو گردید"));
        press("تائید");
        assertEquals(View.VISIBLE, again.findViewById(R.id.layRegisterAsPassenger).getVisibility());
        again.onBackPressed();
        returnTo(main, again);
        // After the cancel's result comes back, the row's status icon is hidden.
        assertEquals(View.GONE, statusIcon(search).getVisibility());
    }

    @Test
    public void favouriteIsSavedListedInTheDrawerCheckedForChangesAndRemoved() throws Exception {
        login(DRIVER);
        NewTripData repeated = tripData(24, "مشهد", null);
        // A repeat template with daysCount 1, which the favourite stored on the device must keep.
        repeated.repeatTemplate = new TripInfoRepeatTemplate(repeated.departureTime, 1, "1111111", "08:00", "09:00");
        final long tripId = newTrip(repeated);
        MainActivity main = start(PASSENGER);
        waitFor(() -> rows(SearchFragment.instance) == 1);
        TripInfoActivity info = openRow(main, 0);
        info.findViewById(R.id.btnFavorite).performClick();
        // Favouriting saves the trip on the device at once, including its repeat template.
        assertEquals(1, FavoriteTripDatabase.instance.getTrip(tripId).repeatTemplate.daysCount);
        info.onBackPressed();
        returnTo(main, info);

        login(DRIVER);
        NewTripData changed = tripData(24, "مشهد", null);
        changed.description = "تغییر کرد";
        // Run as the driver with the task's background step only, so the server copy changes while
        // the saved favourite keeps the old description.
        background(new EditTripTask(tripId, changed, false, Robolectric.buildActivity(UpdateTripInfoActivity.class).get()));
        login(PASSENGER);

        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        // Opening favourites from the drawer lists the one saved trip.
        Screen.click(Screen.find(drawer, "برگزیده ها"));
        idle();
        FavoritesFragment favorites = FavoritesFragment.instance;
        assertEquals("تعداد برگزیده ها: 1", text(favorites.rootView, R.id.txtStatistics));
        Screen.click(favorites.tripsList.getChildAt(0));
        TripInfoActivity checked = Robolectric.buildActivity(TripInfoActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Opening the saved trip checks it against the server and offers the newer version because
        // the description changed.
        waitFor(() -> dialog().contains("این آگهی تغییر نموده است"));
        press("بله");
        TripInfoActivity updated = Robolectric.buildActivity(TripInfoActivity.class,
                shadowOf(checked).getNextStartedActivity()).setup().get();
        updated.findViewById(R.id.btnSaveChanges).performClick();
        assertTrue(dialog().contains("آگهی مورد نظر به روز شد"));
        // The updated screen stays open until the confirmation is dismissed, and finishes only
        // after it.
        assertFalse(updated.isFinishing());
        press("تائید");
        assertTrue(updated.isFinishing());
        // Saving replaced the stored favourite with the server's new description.
        assertEquals("تغییر کرد", FavoriteTripDatabase.instance.getTrip(tripId).description);

        // Tapping favourite again on a saved trip asks first, and only "yes" deletes it from the
        // device.
        checked.findViewById(R.id.btnFavorite).performClick();
        press("بله");
        assertNull(FavoriteTripDatabase.instance.getTrip(tripId));
    }

    @Test
    public void myTripsOpensTheNotifiedTripOnceRecordsTheEndAndRatesTheDriver() throws Exception {
        login(DRIVER);
        long tripId = newTrip(24, "مشهد", null);
        login(PASSENGER);
        requestSeat(tripId);
        acceptAll(tripId);
        // Moving the departure to an hour ago (hoursAhead −1) makes the accepted trip one that can
        // be ended and rated.
        background(new EditTripTask(tripId, tripData(-1, "مشهد", null), false,
                Robolectric.buildActivity(UpdateTripInfoActivity.class).get()));

        // The start intent asks to open trip details for this trip id, as a notification would.
        MainActivity main = start(PASSENGER, new Intent().putExtra("directOpen", "tripInfo").putExtra("directOpenRefId", tripId));
        final MyTripsFragment myTrips = MyTripsFragment.instance;
        waitFor(() -> opensDetails(main));
        // Consumes the started intent, so a later peek sees only a newly started details screen.
        assertEquals(tripId, ((TripInfo) shadowOf(main).getNextStartedActivityForResult().intent
                .getParcelableExtra("trip")).id);
        // Reloading does not open the trip again, so the direct open happens only once.
        myTrips.reload();
        waitFor(() -> myTrips.tripList.getAdapter() != null);
        idle();
        assertFalse(opensDetails(main));
        assertTrue(Screen.dump(myTrips.tripList).contains("تایید شده توسط راننده"));

        // Ending the trip from the row's menu asks to confirm, then offers rating, and "yes" opens
        // the details with the rating panel shown.
        contextMenu(myTrips.tripList, "ثبت پایان سفر");
        press("بله");
        waitFor(() -> dialog().contains("نظر خود را"));
        press("بله");
        waitFor(() -> opensDetails(main));
        final TripInfoActivity info = Robolectric.buildActivity(TripInfoActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.panelRating).getVisibility());
        ((android.widget.RatingBar) info.findViewById(R.id.ratingBar)).setRating(4);
        login(DRIVER); // the server answers this rating with an error
        info.findViewById(R.id.btnSubmitRating).performClick();
        waitFor(() -> dialog().contains("درخواست پیدا نشد"));
        press("تائید");
        assertEquals(View.VISIBLE, info.findViewById(R.id.panelRating).getVisibility()); // to try again
        login(PASSENGER);
        info.findViewById(R.id.btnSubmitRating).performClick();
        waitFor(() -> dialog().contains("با تشکر از نظر شما"));
    }

    @Test
    public void alertOfAnAcceptanceOpensTheTripWithTheContactAndIsMarkedRead() throws Exception {
        login(DRIVER);
        long tripId = newTrip(24, "مشهد", null);
        login(PASSENGER);
        requestSeat(tripId);
        acceptAll(tripId);
        MainActivity main = start(PASSENGER);
        // The accepted request produces exactly one unread alert once the main screen has loaded.
        waitFor(() -> MainActivity.unreadAlerts == 1);

        main.navigateTo(com.renravo.model.NavigationMenuItem.MenuAction.Alerts);
        idle();
        final AlertsFragment alerts = AlertsFragment.instance;
        waitFor(() -> alerts.listView.getAdapter() != null && alerts.listView.getChildCount() == 1);
        contextMenu(alerts.listView, "مشاهده آگهی مربوطه");
        // Opening the trip from the alert marks it read, bringing the unread count to 0.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && MainActivity.unreadAlerts == 0);
        TripInfoActivity info = Robolectric.buildActivity(TripInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // After acceptance the contact shows the driver's phone set in register, with the call
        // icon visible.
        assertEquals("09121234567", text(info, R.id.lblContactDriver));
        assertEquals(View.VISIBLE, info.findViewById(R.id.imgCall).getVisibility());
        shadowOf(main).clickMenuItem(R.id.btnShowUnread);
        waitFor(() -> dialog().contains("هیچ پیام جدیدی دریافت نشده است"));
        press("تائید");

        // A push after Messages has left the screen must not reach that screen.
        main.navigateTo(com.renravo.model.NavigationMenuItem.MenuAction.SearchTrips);
        idle();
        // No check follows; the test fails only if handling this push throws.
        push("PassengerAccepted", tripId);
        idle();
    }

    @Test
    public void pushAboutARequestUpdatesTheOpenScreensEvenBeforeTheirFirstLoad() throws Exception {
        MainActivity main = start(PASSENGER); // no trips and no requests yet: no list loads
        waitFor(() -> dialog().contains("هیچ نتیجه ای یافت نشد"));
        // Pushes arrive before any list has loaded, first on the search screen and then on My
        // Trips, which shows its empty-list dialog; both must be handled without throwing.
        push("PassengerAccepted", 1);
        main.navigateTo(com.renravo.model.NavigationMenuItem.MenuAction.MyTrips);
        waitFor(() -> MyTripsFragment.instance != null && dialog().contains("درخواست سفری"));
        push("PassengerAccepted", 1);

        login(DRIVER);
        long tripId = newTrip(24, "مشهد", null);
        login(PASSENGER);
        requestSeat(tripId);
        main.navigateTo(com.renravo.model.NavigationMenuItem.MenuAction.SearchTrips);
        idle();
        final SearchFragment search = SearchFragment.instance;
        // Waits until the row also shows that the passenger has a pending request.
        waitFor(() -> rows(search) == 1 && search.tripList.trips.get(0).isNowPassenger);
        TripInfoActivity info = openRow(main, 0);
        assertEquals(View.GONE, info.findViewById(R.id.imgPassengerAccepted).getVisibility());

        // The push reaches the open details screen through its static instance and also changes
        // the row's status icon to accepted.
        push("PassengerAccepted", tripId);
        idle();
        assertEquals(View.VISIBLE, TripInfoActivity.instance.findViewById(R.id.imgPassengerAccepted).getVisibility());
        assertEquals(R.drawable.ic_accepted, shadowOf(statusIcon(search).getDrawable()).getCreatedFromResId());

        // Two notices about two trips: each opens its own trip.
        push("PassengerAccepted", 7);
        push("PassengerRejected", 8);
        java.util.Set<Long> opens = new java.util.HashSet<>();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) main.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications())
            opens.add(shadowOf(n.contentIntent).getSavedIntent().getLongExtra("directOpenRefId", 0));
        assertTrue(opens.toString(), opens.contains(7L) && opens.contains(8L));
    }

    // ---- the app's own tasks, run on this thread

    private static Object background(AsyncTask<Void, ?, ?> task) throws Exception {
        // Looks up the override of doInBackground taking Void[], which the task classes have
        // because their first type argument is Void. It runs on the test thread, and onPostExecute
        // is not called, so the caller gets the raw result and no screen is updated.
        Method m = task.getClass().getDeclaredMethod("doInBackground", Void[].class);
        m.setAccessible(true);
        return m.invoke(task, (Object) new Void[0]);
    }

    private static void register(String email, String sex) throws Exception {
        UserProfile user = new UserProfile();
        user.firstName = "نام";
        user.surname = "خانوادگی";
        user.sex = sex;
        user.email = email;
        // The driver's phone is the one the details screen shows after acceptance.
        user.cellPhone1 = email.equals(DRIVER) ? "09121234567" : "09351234567";
        user.password = PASSWORD;
        user.bankAccountNo = "6037991234567890";
        assertEquals("OK", ((SoapResult) background(new RegisterUserTask(user, null))).value.toString());
    }

    private static UserProfile login(String email) throws Exception {
        // Also sets the server session, so later raw calls act as whichever account logged in
        // last.
        SoapResult r = (SoapResult) background(new LoginTask(new DeviceInfo("", "test", email, "", PASSWORD, "", "1"), null));
        UserProfile user = UserProfile.fromJson(r.value.toString());
        user.password = PASSWORD;
        return user;
    }

    private static NewTripData tripData(int hoursAhead, String to, LatLng toLatLng) {
        Calendar departure = Calendar.getInstance();
        // Departure is now plus hoursAhead; a negative value puts the trip in the past.
        departure.add(Calendar.HOUR_OF_DAY, hoursAhead);
        NewTripData trip = new NewTripData(departure, "تهران", toLatLng == null ? null : new LatLng(35.7, 51.4), "آزادی",
                to, toLatLng, "", "", "", false, false, false, false, false, false, false, (byte) 0, (byte) 0);
        // One seat option priced 500000 for 3 seats.
        trip.seats = Collections.singletonList(new SeatOption(500000, (byte) 3, ""));
        return trip;
    }

    private static long newTrip(int hoursAhead, String to, LatLng toLatLng) throws Exception {
        return newTrip(tripData(hoursAhead, to, toLatLng));
    }

    private static long newTrip(NewTripData trip) throws Exception {
        SoapResult r = (SoapResult) background(new RegisterTripTask(trip,
                Robolectric.buildActivity(UpdateTripInfoActivity.class).get()));
        // The registration reply's value is the new trip's id.
        return Long.parseLong(r.value.toString());
    }

    private static void requestSeat(long tripId) throws Exception {
        // Requests 2 seats with no comment, and asserts the server answered OK.
        assertEquals("OK", ((SoapResult) background(new com.renravo.soap.RegisterAsPassengerTask(tripId, (byte) 2, "",
                Robolectric.buildActivity(TripInfoActivity.class).get()))).value.toString());
    }

    /** The driver accepts every request on the trip. */
    private static void acceptAll(long tripId) throws Exception {
        // Leaves the driver logged in, so the caller must log in again to act as the passenger.
        login(DRIVER);
        Passengers screen = Robolectric.buildActivity(Passengers.class).get();
        GetTripPassengersTask list = new GetTripPassengersTask(tripId, screen);
        Method post = GetTripPassengersTask.class.getDeclaredMethod("onPostExecute", SoapResult.class);
        post.setAccessible(true);
        // onPostExecute runs by hand so the task passes the fetched list to setPassengers, which
        // stores it in shown.
        post.invoke(list, background(list));
        for (Passenger p : screen.shown)
            background(new AcceptPassengerTask(p.passengerId, Robolectric.buildActivity(PassengerInfoActivity.class).get()));
    }

    /** The driver's passengers screen, keeping the list it is given. */
    public static class Passengers extends PassengersActivity {
        /**
         * Filled by setPassengers; stays null until the list task has finished.
         */
        public List<Passenger> shown;

        @Override
        public void hideProgress() {
        }

        @Override
        public void setPassengers(List<Passenger> passengers) {
            shown = passengers;
        }
    }

    // ---- screens

    /** The app started by a person: signed in as email (a stored profile, with a photo) or signed out. */
    private static MainActivity start(String email, Intent... intent) throws Exception {
        // The profile, with an uploaded 8×8 photo, is stored before the activity is built, so
        // startup finds a saved user and logs in by itself.
        if (email != null) {
            UserProfile user = login(email);
            org.ksoap2.serialization.SoapObject photo = SoapClient.createRequest("UploadImage");
            SoapClient.addParameter(photo, "jpegBase64",
                    AppUtils.encodeBitmapBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), String.class);
            SoapClient.addParameter(photo, "type", "ProfilePhoto", String.class);
            SoapClient.invoke(photo);
            UserSession.saveProfile(Robolectric.buildActivity(Activity.class).get(), user);
        }
        // Only the first intent is used; with none, the default launch intent is used.
        MainActivity main = (intent.length == 0 ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent[0])).setup().get();
        if (email != null)
            waitFor(() -> UserSession.loggedIn);
        return main;
    }

    private static int rows(SearchFragment search) {
        // 0 until the first load sets an adapter.
        return search.resultsList.getAdapter() == null ? 0 : search.resultsList.getAdapter().getItemCount();
    }

    private static ImageView statusIcon(SearchFragment search) {
        // Idles first so the rows are laid out; only row 0 is read.
        idle();
        return (ImageView) search.resultsList.getChildAt(0).findViewById(R.id.imgStatus);
    }

    /** Whether the screen has just started a details screen. */
    private static boolean opensDetails(Activity from) {
        // peek does not consume the intent, so repeated polls keep seeing the same start until a
        // getNext call takes it.
        IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        return next != null && next.intent.getComponent().getClassName().equals(TripInfoActivity.class.getName());
    }

    /** Taps a search row and opens the details screen it starts. */
    private static TripInfoActivity openRow(MainActivity main, int row) {
        idle();
        SearchFragment.instance.resultsList.getChildAt(row).performClick();
        // Peeks rather than consumes, so returnTo can later take the same intent to route the
        // result.
        return Robolectric.buildActivity(TripInfoActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the finished details screen's result back to the screen that opened it. */
    private static void returnTo(MainActivity main, TripInfoActivity info) {
        // The screen must have finished, or there is no result to deliver.
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        idle();
    }

    /** Taps a list row, then the item of the context menu that opens. */
    private static void contextMenu(ListView list, String item) throws Exception {
        idle();
        Screen.click(list.getChildAt(0));
        idle();
        // The newest dialog is taken to be the menu the tap opened.
        Dialog menu = ShadowDialog.getLatestDialog();
        Screen.click(Screen.find(menu.getWindow().getDecorView(), item));
        idle();
    }

    private static void push(String subType, long tripId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives the device the same id as the message's Id; a message naming another id is not
        // shown.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The text before the semicolon goes into the notification title and the text after it
        // into the body.
        JSONObject link = new JSONObject().put("Id", "a1b2c3d4").put("Detail", "سفر;درخواست شما")
                .put("subType", subType).put("refId", tripId).put("ShowInLoggedIn", true);
        // The inner JSON is URL-encoded into Message, as the listener expects.
        JSONObject push = new JSONObject().put("Type", "NewMessage").put("Message", URLEncoder.encode(link.toString(), "UTF-8"));
        // Starts the service with the message as customContent, the way a delivered push arrives.
        Robolectric.buildService(MyPushListener.class,
                new Intent(app, MyPushListener.class).putExtra("customContent", push.toString())).create().startCommand(0, 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the latest dialog shows, "" when none shows. */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a dialog the test has already pressed away no
        // longer matches.
        return d == null || !d.isShowing() ? "" : Screen.dump(d.getWindow().getDecorView());
    }

    private static void press(String button) {
        View b = Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        // On failure, the message includes what the dialog shows.
        assertNotNull(button + " in " + dialog(), b);
        b.performClick();
        idle();
    }

    private static void idle() {
        // Moves the looper clock 50 ms so delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Sleeps 20 ms of real time between polls so network threads can progress; on timeout the
        // failure message includes the current dialog.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out; dialog: " + dialog(), System.currentTimeMillis() < end);
            idle();
        }
    }
}
