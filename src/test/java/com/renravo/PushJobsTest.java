/*
 * Tests push messages, the client log upload, the ping reply and the network and date-change
 * receivers. Setup, teardown and the account and screen helpers come from other test classes, so
 * these tests rely on their shared state. Each push is delivered by starting MyPushListener with a
 * JSON message whose URL-encoded InfoLink names the target device.
 */
package com.renravo;

import static com.renravo.ScreensJobsTest.DEVICE;
import static com.renravo.ScreensJobsTest.EMAIL;
import static com.renravo.ScreensJobsTest.serverSaid;
import static com.renravo.ShellJobsTest.idleFor;
import static com.renravo.ShellJobsTest.idleUntil;
import static com.renravo.ShellJobsTest.login;
import static com.renravo.ShellJobsTest.register;
import static com.renravo.ShellJobsTest.rows;
import static com.renravo.ShellJobsTest.saveProfile;
import static com.renravo.ShellJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.renravo.Service.MyPushListener;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.account.UserSession;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 and 11: push messages through the Pushe stand-in, and the network and date receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Its per-test setUp and tearDown run around every test here.
     */
    private final ScreensJobsTest screens = new ScreensJobsTest();

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void newMessageNotifiesAndRefreshesTheUnreadCount() throws Exception {
        MainActivity main = startLoggedIn();
        MainActivity.unreadAlerts = 5; // a stale count
        // The message names another device, so after 500 ms no notification exists.
        push("NewMessage", "ffff000011112222", "سفر;برای دستگاهی دیگر", true);
        idleFor(500);
        assertEquals(0, notifications().size());

        push("NewMessage", DEVICE, "سفر;درخواست شما پذیرفته شد", true);
        Notification shown = notifications().get(0);
        // The title joins the app's name to the detail's part before the semicolon, and the body
        // is the part after it.
        assertEquals("نمونه - سفر", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("درخواست شما پذیرفته شد", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Receiving the message refreshes the count from the server, replacing the stale 5 with 0,
        // and the drawer shows 0.
        idleUntil(() -> MainActivity.unreadAlerts == 0);
        assertTrue(rows(main).contains("|پیام ها 0|"));
    }

    @Test
    public void forceLogoutLogsOut() throws Exception {
        MainActivity main = startLoggedIn();
        push("ForceLogout", DEVICE, "حساب شما بسته شد", true);
        // ForceLogout clears the current user and the stored profile, and the drawer returns to
        // its signed-out entries; with no semicolon the whole detail becomes the body.
        idleUntil(() -> ProfileFragment.currentUser == null);
        assertNull(UserSession.loadProfile(main));
        assertTrue(rows(main).startsWith("|جستجو در راهیار|ورود / ثبت نام|"));
        assertEquals("حساب شما بسته شد", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clientLogIsUploadedAndPingAnswered() throws Exception {
        start();
        File log = new File(AppUtils.getLogFilePath());
        log.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(log)) {
            out.write("E/App: a fault to report\n");
        }
        // For GetClientLog the detail is the token sent with the log; both messages target a
        // signed-out device.
        push("GetClientLog", DEVICE, "token-7", false);
        push("ClientPing", DEVICE, "", false);
        idleUntil(() -> serverSaid().contains("SendClientLog token=token-7, log:\nE/App: a fault to report\n")
                && serverSaid().contains("RecieveClientPing {deviceId=" + DEVICE + "}"));
    }

    @Test
    public void networkBackLogsInAndLoadsCitiesAndDateChangeSyncsServerTime() throws Exception {
        register(EMAIL, "09121234567");
        saveProfile(login(EMAIL));
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network at start, no login runs and no cities load.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = start();
        assertTrue(MainActivity.items.isEmpty());

        shadowOf(network).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting the change triggers the login and the city load.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> UserSession.loggedIn && !MainActivity.items.isEmpty());

        // A clock set three days off; the date-change broadcast fetches the server time, bringing
        // now() within 5 seconds of the system clock.
        DateConverter.offset.dayOffset = 3; // a clock that was three days off
        main.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idleUntil(() -> Math.abs(DateConverter.now().getTimeInMillis() - System.currentTimeMillis()) < 5000);
    }

    private static MainActivity startLoggedIn() throws Exception {
        register(EMAIL, "09121234567");
        saveProfile(login(EMAIL));
        MainActivity main = start();
        idleUntil(() -> UserSession.loggedIn);
        return main;
    }

    /** Delivers a push as Pushe does; its InfoLink names the device, the detail and whether it is for a logged-in user. */
    private static void push(String type, String device, String detail, boolean loggedIn) throws Exception {
        // subType and refId are empty so only the type and detail decide what happens.
        JSONObject link = new JSONObject().put("Id", device).put("Detail", detail).put("subType", "").put("refId", 0)
                .put("ShowInLoggedIn", loggedIn);
        JSONObject push = new JSONObject().put("Type", type).put("UniqueId", 9)
                .put("Message", URLEncoder.encode(link.toString(), "UTF-8"));
        Robolectric.buildService(MyPushListener.class, new Intent().putExtra("customContent", push.toString()))
                .create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
