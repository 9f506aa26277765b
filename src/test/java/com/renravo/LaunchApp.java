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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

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
 * MyPushListener; wait=ms lets the app run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private int shot;
    private final List<Activity> stack = new ArrayList<>();
    private final List<IntentForResult> started = new ArrayList<>();
    private String pick;
    private AutoCompleteTextView typedInto;

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        pointAtStandInServer(ctx);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        start(new IntentForResult(launch, -1, null));
        follow();

        for (String step : System.getProperty("clicks", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("\n>>> " + step + (run(step) ? "" : ": nothing shows that"));
            follow();
        }
    }

    static int startStandInServer() throws Exception {
        return server.StandInServer.start(0);
    }

    /** Starts the stand-in server and points the app's settings (PLAN §8) at it. */
    static void pointAtStandInServer(Context ctx) throws Exception {
        int port = startStandInServer();
        SoapClient.useCustomEndpoint = true;
        PreferenceHelper.writeValue(ctx, PreferenceHelper.PreferenceKeys.serverNameKey, "127.0.0.1:" + port, null);
        com.renravo.Tools.directions.DirectionsFetcher.apiBaseUrl = "http://127.0.0.1:" + port + "/maps/api/";
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private boolean run(String step) throws Exception {
        Activity a = top();
        Dialog dialog = dialogOnTop();
        boolean onDialog = dialog != null;
        if (step.equals("back")) {
            if (onDialog) dialog.onBackPressed(); else a.onBackPressed();
            return true;
        }
        if (step.startsWith("wait=")) {
            idle(Long.parseLong(step.substring(5)));
            return true;
        }
        if (step.startsWith("pick=")) {
            pick = step.substring(5);
            return true;
        }
        if (step.startsWith("push=")) {
            Intent push = new Intent(a, MyPushListener.class).putExtra("customContent",
                    new String(Files.readAllBytes(new File(step.substring(5)).toPath()), StandardCharsets.UTF_8));
            Robolectric.buildService(MyPushListener.class, push).create().startCommand(0, 1);
            return true;
        }
        if (step.startsWith("menu:")) {
            String name = step.substring(5);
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
        View root = onDialog ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
        boolean longClick = step.startsWith("longclick:");
        if (longClick) step = step.substring(10);
        int eq = step.indexOf('=');
        if (!longClick && eq > 0 && Screen.find(root, step.substring(0, eq)) instanceof TextView) {
            TextView field = (TextView) Screen.find(root, step.substring(0, eq));
            field.requestFocus();
            field.setText(step.substring(eq + 1));
            typedInto = field instanceof AutoCompleteTextView ? (AutoCompleteTextView) field : null;
            idle(1500);
            if (typedInto != null && typedInto.getAdapter() != null && typedInto.getAdapter().getCount() > 0) {
                typedInto.showDropDown();
            }
            return true;
        }
        View popup = popupList();
        View target = popup == null ? null : Screen.find(popup, step);
        if (target == null) target = Screen.find(root, step);
        if (target == null) return false;
        if (longClick) {
            target.performLongClick();
        } else {
            Screen.click(target);
        }
        Screen.settle(root);
        return true;
    }

    /** The latest dialog, when it shows over the top activity. */
    private Dialog dialogOnTop() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c == top() ? dialog : null;
    }

    /** The list of a drop-down or popup that shows on top, if any. */
    private View popupList() throws Exception {
        if (typedInto != null && typedInto.isPopupShowing()) {
            java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
            f.setAccessible(true);
            return ((ListPopupWindow) f.get(typedInto)).getListView();
        }
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w != null && w.isShowing() ? w.getContentView() : null;
    }

    /** Lets the app run: the main looper and the background tasks that post back to it. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** After a step: let tasks finish, move to started activities, back from finished ones, print. */
    private void follow() throws Exception {
        idle(1000);
        boolean splashWaited = false;
        for (int round = 0; round < 20; round++) {
            List<IntentForResult> queued = new ArrayList<>();
            for (IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                queued.add(0, next); // Robolectric hands the newest first
            }
            for (IntentForResult next : queued) {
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
                    idle(500);
                } else {
                    System.out.println(">>> the app starts outside it: " + next.intent
                            + (next.intent.getExtras() == null ? "" : " " + next.intent.getExtras()));
                }
            }
            if (!splashWaited && top() instanceof LogoActivity) { // the splash closes itself after ~3 s
                splashWaited = true;
                show(top());
                idle(3500);
            }
            boolean finished = false;
            for (int i = stack.size() - 1; i > 0; i--) {
                Activity done = stack.get(i);
                if (!done.isFinishing()) continue;
                if (i == stack.size() - 1) show(done);
                stack.remove(i);
                IntentForResult from = started.remove(i);
                if (from.requestCode >= 0) {
                    shadowOf(stack.get(i - 1)).receiveResult(from.intent, shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                }
                finished = true;
            }
            if (!queued.isEmpty() || finished) {
                idle(500);
                continue;
            }
            break;
        }
        show(top());
    }

    private void start(IntentForResult next) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, next.intent).setup().get();
        stack.add(a);
        started.add(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String idName(Activity a, int id) {
        try {
            return a.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void show(Activity a) throws Exception {
        String name = String.format(Locale.ROOT, "%02d-%s", ++shot, a.getClass().getSimpleName());
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getName() + "  title: \"" + Screen.title(a) + "\""
                + (a.isFinishing() ? " (finishing)" : ""));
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
