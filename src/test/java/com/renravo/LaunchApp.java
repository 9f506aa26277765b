/*
 * Drives the app through Robolectric the way a person would. launch() points the app at a local
 * server, starts the launcher activity, then runs each step of the "clicks" property through
 * run(). After every step follow() advances the main looper, builds the activities the app
 * started, hands results back from finished ones and prints each screen through show(). The lists
 * stack, started and starters hold, at the same index, an open activity, the IntentForResult it
 * was built from and the activity that started it, so they must always grow and shrink together.
 * Dialogs, popups and drop-downs are looked up fresh on each step and take clicks before the
 * activity beneath them.
 */
package com.renravo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renravo.Service.MyPushListener;
import com.renravo.soap.SoapClient;
import com.renravo.Tools.PreferenceHelper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher activity the way a person would, against the stand-in server
 * (stubs/server) on a free 127.0.0.1 port, prints each screen and writes target/screens/NN-Name.png.
 * Not a test: surefire's default includes (*Test) skip it.
 *
 *   mvn -q test -Dtest=LaunchApp -Dclicks='step;step;...'
 *
 * Steps: a view's text, id name or description clicks it (a dialog, drop-down or menu on top first);
 * id=text types into a view; back; menu:title-or-id; longclick:text-or-id; pick=file answers the
 * next activity started for a result with that file; push=file delivers that push JSON to
 * MyPushListener; wait=ms lets the app run; swipe:left, swipe:right, swipe:up or swipe:down drags
 * a finger across the middle of the screen (a fling: a ViewPager's pages, a list); touch:view taps
 * the middle of a view (a rating bar's stars); restart closes
 * the app's screens and launches it again in the same process (saved settings stay); back:2 presses
 * Back twice within a second; network:off / network:on drops or brings back the device's network
 * (with the system's CONNECTIVITY_CHANGE broadcast); broadcast:action sends a system broadcast
 * (e.g. android.intent.action.DATE_CHANGED). The device's Android ID, which a push names in its
 * InfoLink "Id", is a1b2c3d4e5f60789.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LaunchApp.ToastWithView.class)
public class LaunchApp {
    /**
     * Robolectric's Toast.makeText gives a toast without the view that an app targeting SDK 23
     * gets on a device; CustomToast styles that view. Tests that show toasts use this shadow too.
     */
    @Implements(android.widget.Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
            // The toast comes from ShadowToast and gets a FrameLayout holding a TextView with id
            // android.R.id.message, so code that looks the message view up by that id finds the
            // text.
            android.widget.Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            android.widget.FrameLayout view = new android.widget.FrameLayout(context);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * Counts screenshots; it is incremented before use, so file names start at 01.
     */
    private int shot;
    /**
     * Index i of stack, started and starters describe one open activity; index 0 is the launcher
     * activity, whose starter is null.
     */
    private final List<Activity> stack = new ArrayList<>();
    private final List<IntentForResult> started = new ArrayList<>();
    private final List<Activity> starters = new ArrayList<>();
    /**
     * A file path set by a pick= step, used by the next implicit activity started for a result,
     * then set back to null so it answers only once.
     */
    private String pick;
    /**
     * The last AutoCompleteTextView typed into, or null when the last typed field was a plain
     * TextView; popupList reads its drop-down.
     */
    private AutoCompleteTextView typedInto;

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The server settings are written before any activity exists, because the launcher
        // activity may reach the server as soon as it starts.
        pointAtStandInServer(ctx);
        // Frames come every 15 ms of clock time as on a device, not at once: MapActivity lays out its
        // buttons again after every layout, which would never end.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60789");
        // Granted up front so the app's permission checks pass and no permission request is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        // A request code of -1 means no result is expected; follow only delivers results for codes
        // of 0 or more. The null starter keeps the three lists aligned.
        start(new IntentForResult(launch, -1, null));
        starters.add(null);
        follow();

        // An unset property gives one empty step, which is skipped; "-Dclicks='Login;back'" runs
        // two steps. When run returns false, the printed line ends with ": nothing shows that".
        for (String step : System.getProperty("clicks", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("\n>>> " + step + (run(step) ? "" : ": nothing shows that"));
            follow();
        }
    }

    static int startStandInServer() throws Exception {
        // Port 0 lets the server choose a free port, and the chosen port is returned.
        return server.StandInServer.start(0);
    }

    /** Starts the stand-in server and points the app's settings (PLAN §8) at it. */
    public static void pointAtStandInServer(Context ctx) throws Exception {
        int port = startStandInServer();
        SoapClient.useCustomEndpoint = true;
        PreferenceHelper.writeValue(ctx, PreferenceHelper.PreferenceKeys.serverNameKey, "127.0.0.1:" + port, null);
        com.renravo.Tools.directions.DirectionsFetcher.apiBaseUrl = "http://127.0.0.1:" + port + "/maps/api/";
    }

    private Activity top() {
        // Throws when the stack is empty; restart refills it before anything else calls this.
        return stack.get(stack.size() - 1);
    }

    /**
     * Checks the step forms in a fixed order and returns false only when no view, popup item or
     * menu item matches. The network form rewrites the step and falls through to the broadcast
     * form, and the plain-click form comes last, so "id=text" is tried as typing before it is
     * tried as a click.
     */
    private boolean run(String step) throws Exception {
        Activity a = top();
        Dialog dialog = dialogOnTop();
        boolean onDialog = dialog != null;
        if (step.equals("back") || step.equals("back:2")) {
            for (int i = step.equals("back") ? 1 : 2; i > 0; i--) {
                // Back goes to the dialog when one shows, so it closes the dialog rather than the
                // activity.
                if (onDialog) dialog.onBackPressed(); else a.onBackPressed();
            }
            Screen.settle(a.getWindow().getDecorView()); // a closing drawer slides
            return true;
        }
        if (step.startsWith("network:")) {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            // "network:on" sets a connected Wi-Fi NetworkInfo as the active network; any other
            // suffix sets none. Either way the step then sends CONNECTIVITY_ACTION.
            shadowOf(cm).setActiveNetworkInfo(step.endsWith(":on") ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED) : null);
            step = "broadcast:" + android.net.ConnectivityManager.CONNECTIVITY_ACTION;
        }
        if (step.startsWith("broadcast:")) {
            // substring(10) drops the "broadcast:" prefix.
            a.sendBroadcast(new Intent(step.substring(10)));
            return true;
        }
        if (step.startsWith("wait=")) {
            // idle works in 50 ms rounds until the time is up, so "wait=120" runs three rounds
            // (about 150 ms) and "wait=0" still runs one.
            idle(Long.parseLong(step.substring(5)));
            return true;
        }
        if (step.startsWith("pick=")) {
            pick = step.substring(5);
            return true;
        }
        if (step.startsWith("push=")) {
            // The file is read as UTF-8 into the "customContent" extra, and the service is created
            // and sent one start command with startId 1. After one second of idling, every
            // notification posted so far is printed.
            Intent push = new Intent(a, MyPushListener.class).putExtra("customContent",
                    new String(Files.readAllBytes(new File(step.substring(5)).toPath()), StandardCharsets.UTF_8));
            Robolectric.buildService(MyPushListener.class, push).create().startCommand(0, 1);
            idle(1000);
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) { // the status bar
                System.out.println(">>> notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " | " + n.contentIntent);
            }
            return true;
        }
        if (step.startsWith("swipe:")) {
            View v = onDialog ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
            boolean across = step.endsWith("left") || step.endsWith("right");
            // The finger moves along one axis only. For a 720 px wide screen (360dp at xhdpi),
            // swipe:left goes from x=576 to x=144 and swipe:right from 144 to 576, with y held at
            // the middle.
            float[] from = {v.getWidth() / 2f, v.getHeight() / 2f}, to = from.clone();
            int axis = across ? 0 : 1, size = across ? v.getWidth() : v.getHeight();
            from[axis] = size * (step.endsWith("left") || step.endsWith("up") ? 0.8f : 0.2f);
            to[axis] = size - from[axis];
            long t = android.os.SystemClock.uptimeMillis();
            // This sends twelve events 10 ms apart: DOWN at i=0, MOVEs reaching the end point at
            // i=10, and UP at i=11 at the end point, since f is capped at 1. The whole move takes
            // about 110 ms, fast enough to fling.
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                float f = Math.min(i, 10) / 10f;
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action,
                        from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f, 0));
            }
            Screen.settle(v);
            return true;
        }
        if (step.equals("restart")) {
            // Every open activity is finished and the lists are emptied, so follow has nothing to
            // pop. Static fields and saved preferences survive because the process stays.
            for (Activity open : stack) open.finish();
            stack.clear();
            started.clear();
            starters.clear();
            start(new IntentForResult(a.getPackageManager().getLaunchIntentForPackage(a.getPackageName()), -1, null));
            starters.add(null);
            return true;
        }
        if (step.startsWith("menu:")) {
            String name = step.substring(5);
            // An empty Menu is taken from a throwaway PopupMenu and filled by the activity's own
            // onCreateOptionsMenu. An item matches by its title or by its id's resource entry
            // name, and the step's result is whatever onOptionsItemSelected returns.
            Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
            a.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (name.contentEquals(String.valueOf(item.getTitle())) || name.equals(idName(a, item.getItemId()))) {
                    return a.onOptionsItemSelected(item);
                }
            }
            return false;
        }
        // While a dialog shows, touches, typing and clicks look only inside the dialog.
        View root = onDialog ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
        if (step.startsWith("touch:")) { // a finger taps the middle of a view (the stars of a rating bar)
            View v = Screen.find(root, step.substring(6));
            if (v == null) return false;
            long t = android.os.SystemClock.uptimeMillis();
            // The coordinates are local to v because the events go straight to it: DOWN, then UP
            // 50 ms later, both at its centre.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
            return true;
        }
        boolean longClick = step.startsWith("longclick:");
        if (longClick) step = step.substring(10);
        int eq = step.indexOf('=');
        // The text before the first '=' must name a TextView; otherwise the whole step, '='
        // included, is treated as a click target. A key at position 0 (eq == 0) never types.
        if (!longClick && eq > 0 && Screen.find(root, step.substring(0, eq)) instanceof TextView) {
            TextView field = (TextView) Screen.find(root, step.substring(0, eq));
            field.requestFocus();
            field.setText(step.substring(eq + 1));
            typedInto = field instanceof AutoCompleteTextView ? (AutoCompleteTextView) field : null;
            // The 1.5 s idle lets the adapter's filtering finish before the count is checked, so
            // the drop-down opens only when it has entries.
            idle(1500);
            if (typedInto != null && typedInto.getAdapter() != null && typedInto.getAdapter().getCount() > 0) {
                typedInto.showDropDown();
            }
            return true;
        }
        View popup = popupList();
        // Items of a showing drop-down or popup are searched first, so they win over a view of the
        // same name beneath them.
        View target = popup == null ? null : Screen.find(popup, step);
        if (target == null) target = Screen.find(root, step);
        if (target == null) return false;
        if (longClick) {
            target.performLongClick();
        } else {
            Screen.click(target);
        }
        // Settling lets the animations started by the click finish before the next step.
        Screen.settle(root);
        return true;
    }

    /** The latest dialog that still shows over the top activity, if any. */
    private Dialog dialogOnTop() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs that were dismissed are skipped. Unwrapping ContextWrappers finds the owning
        // activity, so a dialog of an activity lower in the stack is ignored.
        for (int i = shown.size() - 1; i >= 0; i--) { // the newest that still shows
            Dialog dialog = shown.get(i);
            if (!dialog.isShowing()) continue;
            Context c = dialog.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c == top() || !(c instanceof Activity)) return dialog; // a context menu's has no activity
        }
        return null;
    }

    /** The list of a drop-down or popup that shows on top, if any. */
    private View popupList() throws Exception {
        if (typedInto != null && typedInto.isPopupShowing()) {
            // The drop-down's list is read through AutoCompleteTextView's private field mPopup, so
            // this depends on that framework field name.
            java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
            f.setAccessible(true);
            return ((ListPopupWindow) f.get(typedInto)).getListView();
        }
        // Only the most recent PopupWindow is considered, and only while it is still showing.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w != null && w.isShowing() ? w.getContentView() : null;
    }

    /** Lets the app run: the main looper and the background tasks that post back to it. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper's clock advances 50 ms, then real time passes 50 ms so background threads
            // can run and post back. The end time is measured on the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** After a step: let tasks finish, move to started activities, back from finished ones, print. */
    private void follow() throws Exception {
        // Runs at most 20 rounds, so activities that keep starting each other cannot loop forever.
        // A round that starts or finishes something is followed by another.
        idle(1000);
        boolean splashWaited = false;
        for (int round = 0; round < 20; round++) {
            List<IntentForResult> queued = new ArrayList<>();
            for (IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                // Inserting at the front reverses the order, so intents are handled in the order
                // the app started them.
                queued.add(0, next); // Robolectric hands the newest first
            }
            Activity caller = top();
            for (IntentForResult next : queued) {
                // Three cases. An implicit intent started for a result, while pick is set, gets
                // RESULT_OK with the file's URI. An intent naming a class of this package is built
                // as a new top activity, and the current screen is shown first. Anything else is
                // only printed.
                if (pick != null && next.requestCode >= 0 && next.intent.getComponent() == null) {
                    show(top());
                    System.out.println(">>> picked " + pick + " for " + next.intent.getAction());
                    shadowOf(top()).receiveResult(next.intent, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
                    pick = null;
                    idle(1500);
                } else if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                    show(top());
                    start(next);
                    // The caller is taken before the loop, so every activity built in this round
                    // is recorded as started by the same activity.
                    starters.add(caller);
                    idle(500);
                } else {
                    System.out.println(">>> the app starts outside it: " + next.intent
                            + (next.intent.getExtras() == null ? "" : " " + next.intent.getExtras()));
                }
            }
            // Within one follow call the splash screen is waited for only once.
            if (!splashWaited && top() instanceof LogoActivity) { // the splash closes itself after ~3 s
                splashWaited = true;
                show(top());
                idle(3500);
            }
            boolean finished = false;
            // The loop walks down from the top and stops above index 0, so the root activity is
            // never popped even when it finishes. A finished activity is printed only if it was on
            // top, and its result reaches its starter only when the request code is 0 or more.
            for (int i = stack.size() - 1; i > 0; i--) {
                Activity done = stack.get(i);
                if (!done.isFinishing()) continue;
                if (i == stack.size() - 1) show(done);
                stack.remove(i);
                IntentForResult from = started.remove(i);
                Activity starter = starters.remove(i);
                if (from.requestCode >= 0) {
                    // The result intent goes through a Parcel first, as it would between
                    // processes.
                    shadowOf(starter).receiveResult(from.intent, shadowOf(done).getResultCode(),
                            parceled(shadowOf(done).getResultIntent()));
                }
                finished = true;
            }
            if (!queued.isEmpty() || finished) {
                idle(500);
                continue;
            }
            break;
        }
        // The final screen is always printed, even when nothing changed.
        show(top());
    }

    /** The intent as the receiver gets it on a device, where its extras cross processes in a Parcel. */
    static Intent parceled(Intent intent) {
        // Writing the intent and reading it back gives extras rebuilt from a Parcel, as on a
        // device. A null intent stays null, and the Parcel is recycled even when reading fails.
        if (intent == null) return null;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void start(IntentForResult next) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is added.
        Activity a = Robolectric.buildActivity(cls, parceled(next.intent)).setup().get();
        stack.add(a);
        started.add(next);
        // Runs the work the new activity posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String idName(Activity a, int id) {
        try {
            // Throws a RuntimeException (Resources.NotFoundException) for an id with no resource
            // entry, such as 0. The null then returned never equals a step name.
            return a.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void show(Activity a) throws Exception {
        // The third screenshot of LogoActivity is named "03-LogoActivity"; a dialog over it gets
        // the same number with "-dialog" added.
        String name = String.format(Locale.ROOT, "%02d-%s", ++shot, a.getClass().getSimpleName());
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getName() + "  title: \"" + Screen.title(a) + "\""
                + (a.isFinishing() ? " (finishing)" : ""));
        // The activity's view tree is dumped before any dialog or popup, so the output reads from
        // the bottom layer up.
        System.out.print(Screen.dump(root));
        System.out.println("--- screenshot: " + Screen.png(root, new File("target/screens/" + name + ".png")).getPath());
        Dialog dialog = dialogOnTop();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            System.out.println("=== dialog on top");
            System.out.print(Screen.dump(d));
            System.out.println("--- screenshot: " + Screen.png(d, new File("target/screens/" + name + "-dialog.png")).getPath());
        }
        View popup = popupList();
        if (popup != null) {
            System.out.println("=== drop-down / popup on top");
            System.out.print(Screen.dump(popup));
        }
    }
}
