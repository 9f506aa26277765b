/*
 * Robolectric tests that drive the real MainActivity through ShellJobsTest's helpers: clicks by
 * label or view id, typing into fields, and soap() calls to the same server the app uses. Each
 * test registers its users through the helpers, then drives the screens, waiting with idleUntil
 * for tasks and dialogs instead of sleeping. Assertions read static state such as
 * ProfileFragment.currentUser and UserSession.loggedIn, the saved profile, the drawer rows and the
 * texts of open dialogs.
 */
package com.renravo;

import static com.renravo.ShellJobsTest.PASSWORD;
import static com.renravo.ShellJobsTest.click;
import static com.renravo.ShellJobsTest.dialogs;
import static com.renravo.ShellJobsTest.idleUntil;
import static com.renravo.ShellJobsTest.login;
import static com.renravo.ShellJobsTest.openDrawer;
import static com.renravo.ShellJobsTest.register;
import static com.renravo.ShellJobsTest.rows;
import static com.renravo.ShellJobsTest.saveProfile;
import static com.renravo.ShellJobsTest.soap;
import static com.renravo.ShellJobsTest.start;
import static com.renravo.ShellJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.renravo.Tools.AppUtils;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.model.NewTripData;
import com.renravo.model.SeatOption;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 3 and 4: register, log in and out, recovery, the saved login; the profile and the trip gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The account most tests register and log in with; its PASSWORD comes from ShellJobsTest.
     */
    private static final String EMAIL = "ali@example.com", PHONE = "09121234567";

    /**
     * Holds the image files pick() writes; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, because the tests read static fields such as
        // ProfileFragment.currentUser that would otherwise carry over from the previous test.
        ShellJobsTest.resetApp();
    }

    @Test
    public void registerFromTheDrawerThenTheAppLogsIn() throws Exception {
        MainActivity main = start();
        openDrawer(main);
        // The logged-out drawer row opens ProfileFragment with its login and register form.
        click(main, "ورود / ثبت نام");
        // The personal fields typed below stay hidden until this button reveals them.
        click(main, "btnShowRegister");
        type(main, "txtFirstName", "علی");
        type(main, "txtSurname", "رضایی");
        type(main, "txtCellPhone", PHONE);
        type(main, "txtEmail", EMAIL);
        type(main, "txtPassword", PASSWORD);
        type(main, "txtPasswordRepeat", PASSWORD);
        click(main, "btnRegister");
        // A successful registration starts a login with the same credentials, so the test waits
        // for the connected state rather than only for the registration dialog.
        waitForLogin();

        assertTrue(dialogs().contains("ثبت نام با موفقیت انجام شد"));
        // The login navigates to the profile entry, so the action bar shows that entry's title.
        assertEquals("پروفایل", main.getSupportActionBar().getTitle());
        assertEquals(PHONE, UserSession.loadProfile(main).cellPhone1);
        // rows() wraps each drawer label in "|", so "|label|" matches one whole row.
        assertTrue(rows(main).contains("|پروفایل|"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenTheCellPhoneLogsIn() throws Exception {
        register(EMAIL, PHONE);
        MainActivity main = start();
        openDrawer(main);
        click(main, "ورود / ثبت نام");
        // A cell phone in the login field is sent as the cell phone, not as the email.
        type(main, "txtLoginUser", PHONE);
        type(main, "txtLoginPassword", "wrong");
        click(main, "btnLogin");
        // The server's refusal appears as a dialog and leaves currentUser null.
        waitForDialog("نام کاربری یا رمز عبور اشتباه است");
        assertNull(ProfileFragment.currentUser);

        // Confirming closes the error dialog before the second try; the user field still holds the
        // phone number.
        click(main, "تائید");
        type(main, "txtLoginPassword", PASSWORD);
        click(main, "btnLogin");
        waitForLogin();
        assertEquals(EMAIL, ProfileFragment.currentUser.email);
    }

    @Test
    public void passwordRecoveryNeedsAnEmailAndItsNewPasswordLogsIn() throws Exception {
        register(EMAIL, PHONE);
        MainActivity main = start();
        openDrawer(main);
        click(main, "ورود / ثبت نام");
        type(main, "txtLoginUser", PHONE);
        // A phone number fails the email check before any request is sent, so the dialog is
        // already there without waiting.
        click(main, "btnForgetPassword");
        assertTrue(dialogs().contains("لطفا ایمیل خود را در کادر بالا وارد نمائید"));

        click(main, "تائید");
        type(main, "txtLoginUser", EMAIL);
        click(main, "btnForgetPassword");
        String reply = waitForDialog("رمز عبور جدید شما: ");
        // Takes the digits after the label out of all dialog text; (?s) lets .* span line breaks.
        String newPassword = reply.replaceAll("(?s).*رمز عبور جدید شما: (\\d+).*", "$1");
        click(main, "تائید");
        type(main, "txtLoginPassword", newPassword);
        click(main, "btnLogin");
        waitForLogin();
    }

    @Test
    public void logoutAsksFirstThenForgetsTheSavedProfile() throws Exception {
        MainActivity main = loggedIn();
        // The first logout is cancelled, which must leave the session logged in.
        clickLogoutRow(main);
        click(main, "انصراف");
        assertTrue(UserSession.loggedIn);

        clickLogoutRow(main);
        assertTrue(dialogs().contains("ایا مایل به خروج هستید؟"));
        click(main, "بله");
        assertNull(ProfileFragment.currentUser);
        assertNull(UserSession.loadProfile(main));
        assertTrue(rows(main).contains("|ورود / ثبت نام|"));
        assertEquals("راهیار", main.getSupportActionBar().getTitle());
    }

    @Test
    public void savedProfileLogsInAgainAtStartAndTheBadgeCountsUnreadAlerts() throws Exception {
        // A passenger asks for a seat on the driver's trip: one unread alert for the driver.
        register(EMAIL, PHONE);
        // login() returns the driver's profile, which is stored as the saved login further down.
        UserProfile driver = login(EMAIL);
        Calendar departure = Calendar.getInstance();
        departure.add(Calendar.DAY_OF_MONTH, 2);
        NewTripData trip = new NewTripData(departure, "تهران", null, "", "مشهد", null, "", "", "",
                false, false, false, false, false, false, false, (byte) 0, (byte) 0);
        trip.seats = Arrays.asList(new SeatOption(500000, (byte) 3, ""));
        // The trip leaves two days from now with one seat option; RegisterTrip answers with the
        // new trip's id as text.
        long tripId = Long.parseLong(soap("RegisterTrip", "registerTripInfoJsonStr", AppUtils.urlEncode(trip.toJson())));
        register("passenger@example.com", "09120000002");
        login("passenger@example.com");
        assertEquals("OK", soap("RegisterAsPassenger", "tripId", tripId, "count", 1, "requestComment", ""));
        // Makes the driver's profile the saved login, so the app started next logs in as the
        // driver.
        saveProfile(driver);

        final MainActivity main = start();
        // Waits until the saved login has run and the unread count has reached the drawer row.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(main).contains("|پیام ها 1|");
            }
        });
        assertTrue(UserSession.loggedIn);
        assertNotNull(ProfileFragment.currentUser.introducingCode); // the server's profile: the saved one has none
        // The first rows are the menu of a logged-in user.
        assertTrue(rows(main).startsWith("|جستجو در راهیار|ثبت آگهی جدید|مدیریت آگهی ها|"));
    }

    @Test
    public void serverRefusingTheSavedPasswordLogsOutWithTheFailedRow() throws Exception {
        register(EMAIL, PHONE);
        UserProfile user = login(EMAIL);
        // Only the saved copy's password changes; the server keeps the old one, so the login at
        // start is refused.
        user.password = "changed elsewhere";
        saveProfile(user);

        MainActivity main = start();
        waitForDialog("به علت تغییر مشخصات کاربری، لطفا مجددا وارد سیستم شوید");
        assertNull(ProfileFragment.currentUser);
        assertNull(UserSession.loadProfile(main));
        assertTrue(rows(main).contains("|ورود / ثبت نام|"));
        assertTrue(rows(main).endsWith("|عدم ارتباط با سرور|"));
    }

    @Test
    public void profileCompletesTheTripGateInItsOrder() throws Exception {
        MainActivity main = loggedIn();
        openDrawer(main);
        // With no car, photo or identity yet, the new-trip entry stops at a gate; each gate button
        // below opens the profile at the matching part.
        click(main, "ثبت آگهی جدید");
        click(main, "ثبت مشخصات اتومبیل");
        Spinner types = (Spinner) main.findViewById(R.id.spnCarType), colors = (Spinner) main.findViewById(R.id.spnCarColor);
        // The spinners stay empty until both list tasks answer; item 1 is then any valid entry.
        waitForLists(types, colors);
        types.setSelection(1);
        colors.setSelection(1);
        type(main, "txtCarModel", "1395");
        type(main, "txtCarNo", "12B345");
        click(main, "btnSaveCar");
        waitForDialog("مشخصات اتومبیل با موفقیت ثبت شد");

        openDrawer(main);
        click(main, "ثبت آگهی جدید");
        click(main, "ثبت تصویر پروفایل");
        pick(main, "btnProfilePhoto");
        // A new photo waits in imageUrlTemp until approved, so the check is on the temporary URL.
        assertTrue(ProfileFragment.currentUser.imageUrlTemp.contains("Image.ashx"));

        openDrawer(main);
        click(main, "ثبت آگهی جدید");
        click(main, "ثبت موارد خواسته شده");
        pick(main, "btnNationalCard");
        // The card upload only sets idCardRegistered, so the label shows registered but not yet
        // verified.
        assertEquals("ثبت شده. منتظر تائید باشید...",
                ((TextView) main.findViewById(R.id.lblNationalCardStatus)).getText().toString());

        openDrawer(main);
        click(main, "ثبت آگهی جدید");
        // With all three parts done the gate no longer stops, and the new-trip entry opens
        // TripManagerFragment.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof TripManagerFragment);
        assertEquals("مدیریت آگهی ها", main.getSupportActionBar().getTitle());
    }

    @Test
    public void editedProfileAndA16DigitBankCardReachTheServer() throws Exception {
        MainActivity main = loggedIn();
        openDrawer(main);
        click(main, "پروفایل");
        type(main, "txtFirstName", "رضا");
        click(main, "btnSaveProfile");
        waitForDialog("اطلاعات با موفقیت ذخیره شد");
        click(main, "تائید");

        // Twelve digits fail the 16-digit check before any request, so the dialog is checked
        // without waiting.
        type(main, "txtBankCardNo", "603799123456");
        click(main, "btnSaveBankCard");
        assertTrue(dialogs().contains("لطفا شماره 16 رقمی کارت بانکی خود را وارد نمائید"));
        click(main, "تائید");
        type(main, "txtBankCardNo", "6037991234567890");
        click(main, "btnSaveBankCard");
        waitForDialog("اطلاعات با موفقیت ذخیره شد");

        // A fresh login reads the server's copy, showing that both saves reached the server and
        // not only the local profile.
        UserProfile onServer = login(EMAIL);
        assertEquals("رضا", onServer.firstName);
        assertEquals("6037991234567890", onServer.bankAccountNo);
        assertTrue(onServer.bankCardRegistered);
        assertTrue(UserSession.loadProfile(main).bankCardRegistered);
    }

    @Test
    public void savedCarShowsInTheCarTypeAndColourListsAlsoAfterAnOfflineTry() throws Exception {
        MainActivity main = loggedIn();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app offline while the profile opens, so one of its
        // requests shows the offline message.
        shadowOf(network).setActiveNetworkInfo(null);
        openDrawer(main);
        click(main, "پروفایل");
        waitForDialog("اتصال به اینترنت مقدور نمی باشد");
        click(main, "تائید");
        shadowOf(network).setActiveNetworkInfo(online);

        // The car is stored on the server directly, so the profile opened next must load it
        // through GetUserCarInfoTask.
        assertEquals("OK", soap("UpdateUserCarInfo", "carInfoJsonStr",
                AppUtils.urlEncode("{\"carType\":\"سمند\",\"carModel\":\"1390\",\"carColor\":\"مشکی\",\"carNo\":\"22ج333\"}")));
        openDrawer(main);
        click(main, "پروفایل");
        Spinner types = (Spinner) main.findViewById(R.id.spnCarType), colors = (Spinner) main.findViewById(R.id.spnCarColor);
        // The lists and the car arrive in any order; the spinners must still end on the saved
        // values.
        waitForLists(types, colors);
        assertEquals("سمند", types.getSelectedItem());
        assertEquals("مشکی", colors.getSelectedItem());
        assertEquals("1390", ((TextView) main.findViewById(R.id.txtCarModel)).getText().toString());
    }

    // ---- helpers

    private static void clickLogoutRow(MainActivity main) throws Exception {
        openDrawer(main);
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        // The logout row is the last one and may be off screen, so the list is scrolled and
        // settled before clicking it by its text.
        list.setSelection(list.getCount() - 1); // scrolled down to the last row
        Screen.settle(list);
        click(main, "خروج از حساب");
    }

    /** The main screen of a registered user whose saved login the server has taken. */
    private static MainActivity loggedIn() throws Exception {
        register(EMAIL, PHONE);
        // Stores the server's profile as the saved login, so start() logs in with it.
        saveProfile(login(EMAIL));
        MainActivity main = start();
        waitForLogin();
        return main;
    }

    private static void waitForLogin() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Login counts as done only when the session flag is set and the activity also
                // reports the connected state.
                return UserSession.loggedIn && MainActivity.instance.connectionState == MainActivity.ConnectionState.connected;
            }
        });
    }

    private static String waitForDialog(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialogs().contains(text);
            }
        });
        // Returns the texts of all dialogs, for tests that read a value out of the reply.
        return dialogs();
    }

    private static void waitForLists(final Spinner types, final Spinner colors) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return types.getCount() > 0 && colors.getCount() > 0;
            }
        });
        // The user's car may arrive after the lists, so a fixed 500 ms more lets its reply apply
        // the selection.
        ShellJobsTest.idleFor(500); // the user's car, when there is one
    }

    /** Clicks the button, answers the picker it starts (request 203) with an image, waits for the upload. */
    private void pick(MainActivity main, String button) throws Exception {
        File image = folder.newFile(button + ".png");
        // A blank 64x48 RGB PNG, small enough that onActivityResult sends it unscaled.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        click(main, button);
        IntentForResult picker;
        // Skips other activities started for a result until the GET_CONTENT picker turns up.
        do {
            picker = shadowOf(main).getNextStartedActivityForResult();
        } while (!Intent.ACTION_GET_CONTENT.equals(picker.intent.getAction()));
        assertEquals(203, picker.requestCode);
        // Answers the picker as if the file had been chosen, with its file URI as the data the
        // fragment opens through the content resolver.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitForDialog("تصویر با موفقیت ارسال شد");
    }
}
