/*
 * Robolectric tests for the splash screen, intro pages and drawer, plus the helpers that other
 * test classes import statically. resetApp points the app at the server again and resets app
 * static fields, which would otherwise keep values from earlier tests in the same JVM. click waits
 * for any WaitDialog to close, then finds its target on the topmost showing dialog or else the
 * activity window, taps it and settles. idle, idleFor and idleUntil run the main looper against
 * the real clock so that background threads get time to answer. register, login and saveProfile
 * create and store an account through soap() before a test starts MainActivity.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.renravo.Tools.AppUtils;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.model.NavigationMenuItem;
import com.renravo.soap.SoapClient;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2 of the shell: splash and intro, and the drawer. Also holds the account tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Used by both register and login, so the stored profile matches the registered account.
     */
    static final String PASSWORD = "secret1";

    @Before
    public void setUp() throws Exception {
        resetApp();
    }

    /** A fresh stand-in server, and the app's statics as a new process has them. */
    static void resetApp() throws Exception {
        LaunchApp.pointAtStandInServer(RuntimeEnvironment.getApplication());
        SoapClient.setEndpoint(RuntimeEnvironment.getApplication(), null);
        ProfileFragment.currentUser = null;
        ProfileFragment.pendingAction = null;
        UserSession.loggedIn = false;
        MainActivity.unreadAlerts = 0;
        MainActivity.instance = null;
    }

    @Test
    public void splashFillsAndClosesThenIntroClosesAndContactHintFollows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult demoStart = null, logoStart = null;
        // Drains the startActivityForResult queue. Intents with no component are permission
        // requests and are skipped. If the splash or intro intent is never found, the builds below
        // fail with a NullPointerException.
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() == null) continue; // a permission request
            if (next.intent.getComponent().getClassName().equals(DemoActivity.class.getName())) demoStart = next;
            if (next.intent.getComponent().getClassName().equals(LogoActivity.class.getName())) logoStart = next;
        }

        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, logoStart.intent).setup().get();
        // Waits for the splash to finish by itself, and its progress bar must then read 100.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return logo.isFinishing();
            }
        });
        assertEquals(100, ((ProgressBar) logo.findViewById(R.id.progressBar1)).getProgress());
        while (shadowOf(main).getNextStartedActivity() != null) ; // main's own starts, then none from the splash
        assertNull(shadowOf(logo).getNextStartedActivity());

        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, demoStart.intent).setup().get();
        ViewPager pager = (ViewPager) demo.findViewById(R.id.view_pager);
        LinearLayout dots = (LinearLayout) demo.findViewById(R.id.layoutDots);
        // The intro opens on index 5 of 6 pages, with that page's dot red. Moving to index 0 must
        // turn the first dot red.
        assertEquals(5, pager.getCurrentItem());
        assertEquals(6, dots.getChildCount());
        assertEquals(Color.RED, ((TextView) dots.getChildAt(5)).getCurrentTextColor());
        pager.setCurrentItem(0); // the last page a person reaches by swiping
        idle();
        assertEquals(Color.RED, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        Screen.find(pager, "btnEnter").performClick();
        assertTrue(demo.isFinishing());

        // Hands the intro's result back to main as if the intro had returned. The contact hint
        // must be absent after 4900 ms and present 200 ms later, which places it between 4.9 s and
        // 5.1 s.
        shadowOf(main).receiveResult(demoStart.intent, shadowOf(demo).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(dialogs().contains("ارتباط با ما"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(dialogs().contains("ارتباط با ما"));
    }

    @Test
    public void drawerRowOpensItsSectionWithItsTitle() throws Exception {
        MainActivity main = start();
        openDrawer(main);
        assertEquals("|جستجو در راهیار|ورود / ثبت نام|راهنما|پرسشهای متداول|تماس با ما|امتیاز به برنامه|همرسانی|درباره راهیار|",
                rows(main));

        click(main, "ورود / ثبت نام");
        assertEquals("ورود / ثبت نام", main.getSupportActionBar().getTitle());
        // A drawer row replaces the fragment in frame_container, sets the action bar title and
        // closes the drawer.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.panelSliderMenu)));
    }

    @Test
    public void mainScreenRecreatedByTheSystemShowsTheSearch() throws Exception {
        // recreate() destroys the activity and builds it again from saved state, and the search
        // fragment must come back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get(); // as after a process restore
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof SearchFragment);
    }

    @Test
    public void savedDriverOfflineShowsConnectingUntilTheRefreshLogsInAndRoleButtonsSwitchRows() throws Exception {
        register("driver@example.com", "09120000001");
        saveProfile(login("driver@example.com"));
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Offline, so the saved login cannot reach the server, and the drawer shows the saved
        // account's rows plus a connecting row.
        shadowOf(network).setActiveNetworkInfo(null);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("|جستجو در راهیار|برگزیده ها|راهنما|پرسشهای متداول|تماس با ما|امتیاز به برنامه|همرسانی|درباره راهیار|خروج از حساب|در حال اتصال...|",
                rows(main));
        shadowOf(network).setActiveNetworkInfo(online);
        // 30 s of looper time reaches the refresh, which retries the login now that the network is
        // back. idleUntil then waits in real time for the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the refresh retries the login
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return UserSession.loggedIn;
            }
        });
        assertEquals("|جستجو در راهیار|ثبت آگهی جدید|مدیریت آگهی ها|برگزیده ها|پروفایل|پیام ها 0|راهنما|پرسشهای متداول|تماس با ما|امتیاز به برنامه|همرسانی|درباره راهیار|خروج از حساب|",
                rows(main));

        openDrawer(main);
        // The role buttons in the drawer header switch between the passenger and driver row sets
        // without a new login.
        click(main, "btnAsPassenger");
        assertTrue(rows(main).startsWith("|جستجو در راهیار|سفرهای من|برگزیده ها|پروفایل|"));
        click(main, "btnAsDriver");
        assertTrue(rows(main).startsWith("|جستجو در راهیار|ثبت آگهی جدید|مدیریت آگهی ها|برگزیده ها|"));
    }

    @Test
    public void logoBlinksTwiceAfterTheDrawerOpens() throws Exception {
        MainActivity main = start();
        View root = main.getWindow().getDecorView();
        Screen.find(root, "Navigate up").performClick();
        // The canvas matches the decor view's size, and drawing every 50 ms runs the drawer's
        // computeScroll, as a frame would.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        StringBuilder shown = new StringBuilder();
        // Starts at 0, so the first resource seen is always recorded. 0 also stands for "logo not
        // found", because find skips views that are not visible.
        int last = 0;
        for (int ms = 0; ms < 3000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas); // lets the drawer slide open
            ImageView logo = (ImageView) Screen.find(root, "imgDrawerIcon");
            int res = logo == null ? 0 : shadowOf(logo.getDrawable()).getCreatedFromResId();
            // Appends a word only when the drawable's resource changes, so "off on off on off "
            // means two on phases between three off phases.
            if (res != last) shown.append(res == R.drawable.logo_transparent_on ? "on " : "off ");
            last = res;
        }
        assertEquals("off on off on off ", shown.toString());
    }

    // ---- helpers, also used by AccountJobsTest

    /** The main screen, once the start's tasks have answered. */
    static MainActivity start() throws Exception {
        // idleFor runs in real time, so the start's background tasks get 1.5 s to answer. It does
        // not move the looper's clock forward.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1500);
        return main;
    }

    /** Closes the dialogs that show (such as the search's "no result"), then opens the drawer. */
    static void openDrawer(Activity a) throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // Navigate up is the content description of the toolbar's home button, which Screen.find
        // matches.
        click(a, "Navigate up");
    }

    /** Clicks a view (on the dialog on top, if one shows) as a finger would, and lets the app run. */
    static void click(Activity a, String textOrId) throws Exception {
        // Waits up to 10 s for any WaitDialog to close, since the views behind it are not what the
        // test means to tap.
        idleUntil(new Callable<Boolean>() { // a person waits for the wait dialog to go
            public Boolean call() {
                return !(topDialog() instanceof WaitDialog);
            }
        });
        Dialog dialog = topDialog();
        // Only the topmost showing dialog is searched, so the activity's own views cannot be
        // clicked while any dialog shows.
        View root = dialog != null ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
        View target = Screen.find(root, textOrId);
        assertTrue(textOrId + " not on screen", target != null);
        Screen.click(target);
        Screen.settle(root);
    }

    static Dialog topDialog() {
        // getShownDialogs also keeps dismissed dialogs, so the list is scanned from the newest end
        // for one that still shows.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) return ShadowDialog.getShownDialogs().get(i);
        }
        return null;
    }

    /** The text of every dialog that shows. */
    static String dialogs() {
        StringBuilder text = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Uses Screen.dump, so a contains() check matches words anywhere in the dump,
            // including id names and coordinates.
            if (d.isShowing()) text.append(Screen.dump(d.getWindow().getDecorView()));
        }
        return text.toString();
    }

    /** The drawer's rows, "|title|title badge|...", from the menu list's adapter. */
    static String rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        StringBuilder text = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NavigationMenuItem item = (NavigationMenuItem) list.getAdapter().getItem(i);
            // The header row holding the logo and role buttons has a null title and is skipped.
            if (item.getTitle() == null) continue; // the header with the logo and role buttons
            // Only highlighted items add their badge after a space, which is how the messages row
            // in the driver test ends in " 0".
            text.append(item.getTitle()).append(item.isHighlighted() ? " " + item.getBadge() : "").append('|');
        }
        return text.toString();
    }

    /**
     * Sets the text directly, without key events. It throws a NullPointerException if no visible
     * view matches the id.
     */
    static void type(Activity a, String id, String text) {
        ((TextView) Screen.find(a.getWindow().getDecorView(), id)).setText(text);
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // idle() only runs main-looper tasks that are already due. The 20 ms of real sleep gives
        // background threads time to post their results for the next idle.
        Thread.sleep(20);
    }

    static void idleFor(long millis) throws InterruptedException {
        // The deadline is measured on the wall clock. Delayed main-looper messages stay pending
        // here; tests that need them use the shadow's idleFor(Duration).
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) idle();
    }

    /** Lets the app and its background tasks run until the condition holds (10 s at most). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before every idle and once more after the loop, so a condition
        // that turns true exactly at the deadline still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; ) idle();
        assertTrue("timed out", condition.call());
    }

    /** One SOAP call through the app's client; arguments are name, value pairs. */
    static String soap(String method, Object... args) {
        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest(method);
        // Arguments come in name, value pairs, and an odd count throws an
        // ArrayIndexOutOfBoundsException. Long maps to long, Integer to int, and everything else
        // to String.
        for (int i = 0; i < args.length; i += 2) {
            Object value = args[i + 1];
            SoapClient.addParameter(request, (String) args[i], value,
                    value instanceof Long ? Long.TYPE : value instanceof Integer ? Integer.TYPE : String.class);
        }
        // String.valueOf turns a null answer into "null", so a failed call shows up as a mismatch
        // and not as a NullPointerException.
        return String.valueOf(SoapClient.invoke(request).value);
    }

    static void register(String email, String cellPhone) {
        UserProfile user = new UserProfile();
        user.firstName = "علی";
        user.surname = "رضایی";
        user.sex = "M";
        user.email = email;
        user.cellPhone1 = cellPhone;
        user.password = PASSWORD;
        // The user JSON is URL-encoded, and the server must answer exactly "OK".
        assertEquals("OK", soap("RegisterUser", "registerInfoJsonStr", AppUtils.urlEncode(user.toJson())));
    }

    static UserProfile login(String email) {
        UserProfile user = UserProfile.fromJson(soap("CheckLogin", "userInfoJsonStr",
                AppUtils.urlEncode(new DeviceInfo("", "", email, "", PASSWORD, "", "a0001").toJson())));
        // The password is copied onto the profile the server returns, so the saved profile carries
        // the password the account was registered with.
        user.password = PASSWORD;
        return user;
    }

    /** Saves the profile as a login does, so that the next start finds it. */
    static void saveProfile(UserProfile user) {
        // saveProfile needs a Context, and a bare built Activity provides one. loggedIn is reset
        // afterwards so the next start has to log in by itself.
        UserSession.saveProfile(Robolectric.buildActivity(Activity.class).get(), user);
        UserSession.loggedIn = false;
    }
}
