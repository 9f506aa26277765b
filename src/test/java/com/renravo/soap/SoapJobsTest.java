/*
 * Runs a whole seat booking against the server that LaunchApp.pointAtStandInServer points the app
 * at. Two users register, the driver logs in and registers a trip, and the passenger logs in and
 * asks for two seats. The driver then reads the newest alert, lists the trip's passengers and
 * accepts the request, and the passenger reads the alert that follows. Each task's work is called
 * directly on the test thread through doInBackground, sendRegistration or sendRequest, so the
 * steps run strictly in order. login replaces the static ProfileFragment.currentUser, so each role
 * logs in again before its own steps.
 */
package com.renravo.soap;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.renravo.AlertsFragment;
import com.renravo.LaunchApp;
import com.renravo.MainActivity;
import com.renravo.PassengerInfoActivity;
import com.renravo.PassengerJobsTest;
import com.renravo.ProfileFragment;
import com.renravo.TripInfoActivity;
import com.renravo.UpdateTripInfoActivity;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.model.Alert;
import com.renravo.model.AlertList;
import com.renravo.model.NewTripData;
import com.renravo.model.Passenger;
import com.renravo.model.SeatOption;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A seat request and its acceptance, through the app's own tasks and models, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SoapJobsTest {
    private static final String PASSWORD = "secret1";

    @Before
    public void pointAppAtStandInServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LaunchApp.pointAtStandInServer(app);
        SoapClient.setEndpoint(app, null);
        // Clearing this static field means no user from an earlier test is logged in before the
        // first register call.
        ProfileFragment.currentUser = null;
        // MainActivity.instance is static and gets a fresh, unstarted activity for every test.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
    }

    @Test
    public void seatRequestReachesDriverAndAcceptanceReachesPassenger() throws Exception {
        register("driver@example.com", "M");
        register("passenger@example.com", "F");
        login("driver@example.com", PASSWORD);
        long tripId = registerTrip();

        login("passenger@example.com", PASSWORD);
        // Asks for 2 seats; the same count must come back as passenger.count on the driver's side.
        SoapResult request = new RegisterAsPassengerTask(tripId, (byte) 2, "",
                Robolectric.buildActivity(TripInfoActivity.class).get()).doInBackground();
        assertEquals("OK", request.value.toString());

        login("driver@example.com", PASSWORD);
        // The driver's newest alert must be of type 2 and carry the trip id as its parameter.
        Alert toDriver = newestAlert();
        assertEquals(2, toDriver.type);
        assertEquals(tripId, toDriver.parameter);
        PassengerJobsTest.Passengers passengers = Robolectric.buildActivity(PassengerJobsTest.Passengers.class).get();
        GetTripPassengersTask list = new GetTripPassengersTask(tripId, passengers);
        // onPostExecute is called by hand so the Passengers activity fills shown without any
        // background thread.
        list.onPostExecute(list.doInBackground());
        Passenger passenger = passengers.shown.get(0);
        assertEquals(2, passenger.count);
        // The passengerId read from the driver's list is what the acceptance is sent for.
        SoapResult accept = new AcceptPassengerTask(passenger.passengerId,
                Robolectric.buildActivity(PassengerInfoActivity.class).get()).doInBackground();
        assertEquals("OK", accept.value.toString());

        login("passenger@example.com", PASSWORD);
        // After the acceptance, the passenger's newest alert must be of type 3 and point at the
        // same trip.
        Alert toPassenger = newestAlert();
        assertEquals(3, toPassenger.type);
        assertEquals(tripId, toPassenger.parameter);
    }

    private static void register(String email, String sex) {
        UserProfile user = new UserProfile();
        user.firstName = "نام";
        user.surname = "خانوادگی";
        user.sex = sex;
        user.email = email;
        user.password = PASSWORD;
        // sendRegistration runs the request synchronously; every user gets the same PASSWORD so
        // that login can reuse it.
        assertEquals("OK", new RegisterUserTask(user, null).sendRegistration().value.toString());
    }

    private static UserProfile login(String email, String password) {
        SoapResult result = new LoginTask(new DeviceInfo("", "test", email, "", password, "", "1"), null).doInBackground();
        // The profile JSON in result.value becomes ProfileFragment.currentUser, replacing whoever
        // was logged in before.
        ProfileFragment.currentUser = UserProfile.fromJson(result.value.toString());
        return ProfileFragment.currentUser;
    }

    private static long registerTrip() {
        Calendar departure = Calendar.getInstance();
        // A departure two days from now keeps the trip in the future whenever the test runs.
        departure.add(Calendar.DAY_OF_MONTH, 2);
        NewTripData trip = new NewTripData(departure, "تهران", null, "", "مشهد", null, "", "", "",
                false, false, false, false, false, false, false, (byte) 0, (byte) 0);
        trip.seats = Arrays.asList(new SeatOption(500000, (byte) 3, ""));
        SoapResult result = new RegisterTripTask(trip, Robolectric.buildActivity(UpdateTripInfoActivity.class).get())
                .sendRegistration();
        // The result value is the new trip's id; text that is not a number makes parseLong throw
        // NumberFormatException and fails the test.
        return Long.parseLong(result.value.toString());
    }

    private static Alert newestAlert() {
        // A one-element array is the holder the anonymous AlertsFragment writes to, because locals
        // it captures must be effectively final.
        final AlertList[] shown = new AlertList[1];
        GetAlertsTask task = new GetAlertsTask(true, null, -1, new AlertsFragment() {
            @Override
            public void setAlerts(AlertList alerts) {
                shown[0] = alerts;
            }
        });
        // handleResult runs on the test thread, so shown[0] is set before the next line reads it.
        // If setAlerts is never called, shown[0] stays null and the next line throws
        // NullPointerException.
        task.handleResult(task.sendRequest());
        // The first alert in the list is taken as the newest.
        return shown[0].alerts.get(0);
    }
}
