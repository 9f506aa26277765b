/*
 * Robolectric tests for MainActivity's secondary screens, driven through ShellJobsTest's helpers
 * and Screen. Each test starts the main screen, taps a drawer row, menu item or dialog button,
 * then checks the started Intent, the dialog text, files on disk or static fields. resetApp in
 * setUp sends System.out into serverSaid so tests can read what the server printed. tearDown
 * restores stdout and clears the standin.* system properties that some tests set to change the
 * server's answers. The helpers below are shared: next checks that the last started intent names
 * the expected class, then builds that activity from the same intent.
 */
package com.renravo;

import static com.renravo.ShellJobsTest.click;
import static com.renravo.ShellJobsTest.dialogs;
import static com.renravo.ShellJobsTest.idle;
import static com.renravo.ShellJobsTest.idleFor;
import static com.renravo.ShellJobsTest.idleUntil;
import static com.renravo.ShellJobsTest.login;
import static com.renravo.ShellJobsTest.openDrawer;
import static com.renravo.ShellJobsTest.register;
import static com.renravo.ShellJobsTest.rows;
import static com.renravo.ShellJobsTest.saveProfile;
import static com.renravo.ShellJobsTest.start;
import static com.renravo.ShellJobsTest.topDialog;
import static com.renravo.ShellJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.renravo.account.UserSession;
import com.renravo.solardatepicker.SolarDatePicker;
import com.renravo.util.SolarDateConverter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-9 and 12 of the shell: guide, about, FAQ, rate, share; contact; update; settings; back; date and wait dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchApp.ToastWithView.class)
public class ScreensJobsTest {
    /**
     * DEVICE is stored as the ANDROID_ID in resetApp. EMAIL is the account that guide and share
     * register, and the address that the contact form sends.
     */
    static final String DEVICE = "a1b2c3d4e5f60789", EMAIL = "ali@example.com";
    /**
     * Static and shared by all tests, so resetApp clears it before each test; otherwise one test's
     * server output would show up in the next test's checks.
     */
    static final ByteArrayOutputStream serverSaid = new ByteArrayOutputStream();
    /**
     * Holds the System.out that was active before resetApp replaced it, so tearDown can put it
     * back.
     */
    private static PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        resetApp();
    }

    @After
    public void tearDown() {
        // Clearing both properties means the next test gets the server's default answers and no
        // delay, unless that test sets them again.
        System.setOut(stdout);
        System.clearProperty("standin.versionInfo");
        System.clearProperty("standin.delayMs");
    }

    /** ShellJobsTest's reset, this device's Android ID, and stdout kept to read what the stand-in server prints. */
    static void resetApp() throws Exception {
        ShellJobsTest.resetApp();
        // A fixed ANDROID_ID makes the device id the app reads the same in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Each named class in com.renravo.soap has a static running flag; forcing it to false lets
        // the task start again in this test. If a class or field is renamed, Class.forName or
        // getDeclaredField throws and every test in this class fails in setUp.
        for (String task : new String[] {"LoginBackgroundTask", "GetServerDateTimeTask"}) { // left running by an earlier test
            java.lang.reflect.Field running = Class.forName("com.renravo.soap." + task).getDeclaredField("running");
            running.setAccessible(true);
            running.set(null, false);
        }
        serverSaid.reset();
        stdout = System.out;
        // Autoflush is on and the charset is UTF-8, so the Persian text the server prints reads
        // back intact through serverSaid().
        System.setOut(new PrintStream(serverSaid, true, "UTF-8"));
    }

    static String serverSaid() throws Exception {
        return serverSaid.toString("UTF-8");
    }

    @Test
    public void guideAboutFaqRateAndShareOpenWhatTheirRowsName() throws Exception {
        register(EMAIL, "09121234567");
        saveProfile(login(EMAIL));
        MainActivity main = start();
        // Waits until the login task sets UserSession.loggedIn, so the drawer shows the signed-in
        // rows and currentUser holds an introducing code for the share check.
        idleUntil(() -> UserSession.loggedIn);

        row(main, "راهنما");
        GuideActivity guide = next(GuideActivity.class);
        // Both guide rows are tapped on the same GuideActivity, and each next call checks the
        // intent that the latest tap started.
        click(guide, "layGuidePassengers");
        next(GuidePassengersActivity.class);
        click(guide, "layGuideDrivers");
        next(GuideDriversActivity.class);

        row(main, "درباره راهیار");
        assertEquals("نسخه 1.0", ((TextView) next(AboutActivity.class).findViewById(R.id.txtVersion)).getText().toString());

        row(main, "پرسشهای متداول");
        // The FAQ row first shows a dialog, and only tapping its button starts the view intent
        // checked on the next line.
        tap("بسیار خب");
        assertEquals("http://www.rahyar.example/faq.aspx", started().getDataString());

        row(main, "امتیاز به برنامه");
        assertEquals("market://details?id=com.renravo", started().getDataString());

        row(main, "همرسانی");
        // The share row starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        String code = ProfileFragment.currentUser.introducingCode;
        assertFalse(code.isEmpty());
        // The shared text must end with a newline followed by the signed-in user's introducing
        // code.
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("\n" + code));
    }

    @Test
    public void contactChecksTheFormThenTheServerGetsTheMessage() throws Exception {
        // The telephony shadow reports a line number, so the contact screen hides its phone field
        // and the sent message carries this number instead.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("09120000000");
        MainActivity main = start();
        row(main, "تماس با ما");
        ContactActivity contact = next(ContactActivity.class);
        assertEquals(View.GONE, contact.findViewById(R.id.layPhone).getVisibility()); // the device gave the number

        click(contact, "btnSend");
        // With every field empty, the name check fails first and nothing is sent.
        assertTrue(dialogs().contains("گزینه نام لازم است بدرستی پر شود"));
        tap("تائید");
        type(contact, "txtSender", "علی");
        type(contact, "txtTitle", "پیشنهاد");
        type(contact, "txtMessageText", "سلام");
        // An empty address and one without '@' must both raise the same email error. The other
        // three fields are already filled, so only the email check can fail.
        for (String email : new String[] {"", "ali#example.com"}) {
            type(contact, "txtEmail", email);
            click(contact, "btnSend");
            assertTrue(dialogs().contains("گزینه پست الکترونیکی لازم است بدرستی پر شود"));
            tap("تائید");
        }

        type(contact, "txtEmail", EMAIL);
        click(contact, "btnSend");
        // Sending runs in the background, so the test polls until the success dialog shows instead
        // of checking right away.
        idleUntil(() -> dialogs().contains("پیام شما با موفقیت ارسال گردید"));
        // Matches the server's printed JSON as one substring, so phoneNo, email and title must be
        // adjacent and in this order.
        assertTrue(serverSaid().contains("\"phoneNo\":\"09120000000\",\"email\":\"" + EMAIL + "\",\"title\":\"پیشنهاد\""));
        tap("تائید");
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactCancelAsksOnlyAfterAnEdit() throws Exception {
        // An untouched form closes on cancel without asking.
        ContactActivity untouched = Robolectric.buildActivity(ContactActivity.class).setup().get();
        click(untouched, "btnCancel");
        assertTrue(untouched.isFinishing());

        ContactActivity edited = Robolectric.buildActivity(ContactActivity.class).setup().get();
        type(edited, "txtTitle", "پیشنهاد");
        click(edited, "btnCancel");
        // alert_negative is matched by its id entry name. Declining keeps the screen open, and the
        // second cancel asks again.
        tap("alert_negative");
        assertFalse(edited.isFinishing());
        click(edited, "btnCancel");
        tap("بله");
        assertTrue(edited.isFinishing());
    }

    @Test
    public void newerVersionOffersAnUpdateThatTheUpdateRowOffersAgain() throws Exception {
        // This value of standin.versionInfo makes the start's version check show the update dialog
        // that the next line waits for.
        System.setProperty("standin.versionInfo", "2;1.1;0;1");
        MainActivity main = start();
        idleUntil(() -> dialogs().contains("نسخه جدیدی از نرم افزار موجود می باشد"));
        // While an update is known, the drawer lists the update row just before the last row.
        assertTrue(rows(main).endsWith("|بروز رسانی|درباره راهیار|"));
        tap("خیر");

        // Tapping the row runs the check again and shows the same dialog. Accepting starts the
        // store intent while main stays open, unlike the forced case below.
        row(main, "بروز رسانی");
        idleUntil(() -> dialogs().contains("نسخه جدیدی از نرم افزار موجود می باشد"));
        tap("بله");
        assertEquals("market://details?id=com.renravo", started().getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aClosedMainScreenChecksForNoUpdateLater() throws Exception {
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // Offline, so the periodic refresh of the screen being destroyed is still waiting when the
        // screen closes.
        shadowOf(network).setActiveNetworkInfo(null); // offline: its 30 second refresh keeps waiting
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(network).setActiveNetworkInfo(online);
        start(); // opened again
        // The property is set only after start() has returned, so the new screen's own opening
        // check saw the default answer.
        System.setProperty("standin.versionInfo", "2;1.1;0;1");
        // Moves the looper 31 s ahead, past the 30 s refresh, and then idles in real time so any
        // check started there can answer. No update dialog may appear, so the destroyed screen's
        // pending refresh must not check again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        idleFor(1500);
        assertFalse(dialogs().contains("نسخه جدیدی از نرم افزار موجود می باشد"));
    }

    @Test
    public void versionBelowTheMinimumForcesTheUpdateAndCloses() throws Exception {
        System.setProperty("standin.versionInfo", "3;1.2;0;2");
        MainActivity main = start();
        idleUntil(() -> dialogs().contains("بعلت تغییرات زیاد در برنامه"));
        // A forced update offers no decline button, and accepting it also finishes the main
        // screen.
        assertFalse(dialogs().contains("خیر"));
        tap("نصب نسخه جدید");
        assertEquals("market://details?id=com.renravo", started().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsClearTheCacheOnlyAfterConfirmation() throws Exception {
        MainActivity main = start();
        // Puts a file under ProfileImages in the files directory, and clearing the cache must
        // delete it. The assert needs both mkdirs and createNewFile to succeed.
        File cached = new File(main.getFilesDir(), "ProfileImages/7.jpg");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Prefs prefs = next(Prefs.class);
        ListView list = prefs.getListView();

        // Position 0 of the preference list is the cache button. Each tap clicks a freshly built
        // row view, and declining the first time must leave the file in place.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        tap("خیر");
        assertTrue(cached.exists());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        tap("بله");
        assertFalse(cached.exists());
        assertTrue(dialogs().contains("تخلیه گردید"));
        // After clearing, the button changes its title and becomes disabled, so it cannot be
        // pressed a second time.
        Preference button = prefs.findPreference("btnFreeCache");
        assertEquals("تخلیه شده", button.getTitle());
        assertFalse(button.isEnabled());
    }

    @Test
    public void backClosesTheDrawerThenCollapsesTheSearchBoxThenASecondQuickPressExits() throws Exception {
        MainActivity main = start();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.panelSliderMenu);
        openDrawer(main);
        assertTrue(drawer.isDrawerOpen(panel));
        // The first back closes the drawer. back() settles so the slide finishes before
        // isDrawerOpen is checked.
        back(main);
        assertFalse(drawer.isDrawerOpen(panel));

        shadowOf(main).clickMenuItem(R.id.btnSearchMenuItem); // opens the search box again
        assertFalse(SearchFragment.instance.searchBoxHidden);
        back(main);
        assertTrue(SearchFragment.instance.searchBoxHidden);

        // With the drawer closed and the search box hidden, back shows the exit hint and records
        // lastBackPress.
        back(main);
        assertEquals("برای خروج، مجددا دکمه بازگشت را بفشارید", ShadowToast.getTextOfLatestToast());
        // Moving lastBackPress 1500 ms into the past makes this press look slow, so it only
        // repeats the hint. The press right after it is quick and finishes the screen.
        main.lastBackPress -= 1500; // the next press comes 1.5 s later: the hint again
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void datePickerArrowsDayAndTodaySetItsText() throws Exception {
        MainActivity main = start();
        SolarDatePicker picker = (SolarDatePicker) main.findViewById(R.id.btnDepartureDate);
        // Starts in month 12 of 1404. The left arrow moves to month 1 of 1405, the right-year
        // arrow goes back to 1404, and day 12 gives 1404/01/12.
        assertTrue(picker.trySetSolarDate("1404/12/20"));
        picker.performClick();
        tap("btn_left_month"); // past the last month: month 1 of the next year
        tap("btn_right_year");
        tap("12");
        tap("pay_ok_button");
        assertEquals("1404/01/12", picker.getSelectedDateSolar());

        picker.performClick();
        tap("btnToday");
        tap("pay_ok_button");
        // Today is formatted with the same converter, so the expected text matches whatever day
        // the test runs on.
        assertEquals(SolarDateConverter.formatCalendar(Calendar.getInstance()), picker.getSelectedDateSolar());
    }

    @Test
    public void waitDialogsMenuCancelsTheSearch() throws Exception {
        MainActivity main = start();
        // The start's first search answers with no result. Dismissing that dialog keeps it out of
        // dialogs(), so the later check sees only a new no-result dialog.
        idleUntil(() -> dialogs().contains("هیچ نتیجه ای یافت نشد")); // the first search's answer
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // The server delays its answer by 1 s, which leaves time to cancel before the answer
        // arrives.
        System.setProperty("standin.delayMs", "1000"); // a slow answer, for time to cancel
        Screen.find(main.getWindow().getDecorView(), "btnSearch").performClick();
        Dialog wait = topDialog();
        assertTrue(wait instanceof WaitDialog);
        // A long press on the wait dialog's progress wheel opens a menu, and its cancel button is
        // tapped two lines below.
        Screen.find(wait.getWindow().getDecorView(), "progress_wheel").performLongClick();
        idle();
        tap("انصراف");
        assertFalse(wait.isShowing());
        // 2.5 s of real time is longer than the 1 s delay, so a search that had not been cancelled
        // would have shown the no-result dialog by now.
        idleFor(2500);
        assertFalse(dialogs().contains("هیچ نتیجه ای یافت نشد")); // the search was cancelled
        // WaitDialog keeps a static appContext. After the dialog closes it must be null, so no
        // activity is held in a static field.
        java.lang.reflect.Field screen = WaitDialog.class.getDeclaredField("appContext");
        screen.setAccessible(true);
        assertEquals(null, screen.get(null)); // the closed wait dialog holds no screen
    }

    // ---- helpers, also used by PushJobsTest

    /** Closes the dialogs that show, then taps a drawer row as a finger would (through the list's click listener). */
    static void row(MainActivity main, String title) throws Exception {
        // Dismissing the dialogs first keeps their text out of later dialogs() checks, and keeps
        // tap from reaching an older dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so this works even when the list has
            // not laid out its rows. Screen.find matches the title anywhere inside the row.
            View row = list.getAdapter().getView(i, null, list);
            if (Screen.find(row, title) != null) {
                // The row index is passed as both position and id, and the idle that follows lets
                // the row's action run.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    /** Taps a view on the newest dialog that shows it. */
    static void tap(String textOrId) throws Exception {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog backwards and skips dismissed dialogs, which
        // getShownDialogs still lists.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View target = shown.get(i).isShowing() ? Screen.find(shown.get(i).getWindow().getDecorView(), textOrId) : null;
            if (target != null) {
                // Goes through Screen.click, so a row inside a dialog's list receives an item
                // click and not a plain click.
                Screen.click(target);
                idle();
                return;
            }
        }
        fail("no dialog shows " + textOrId);
    }

    static void back(Activity a) {
        a.onBackPressed();
        // Settling afterwards lets drawer and search-box animations finish before the caller
        // checks the result.
        Screen.settle(a.getWindow().getDecorView());
    }

    /** The intent the app started last. */
    static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The screen the app started last, created as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        // started() only peeks and does not consume, so both calls see the same intent, and the
        // activity is built from exactly what the app sent.
        assertEquals(type.getName(), started().getComponent().getClassName());
        return Robolectric.buildActivity(type, started()).setup().get();
    }
}
