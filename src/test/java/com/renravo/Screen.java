/*
 * Gives Robolectric tests a way to read and touch a view tree. dump and find both walk visible
 * views depth first, and both match ids through idName by resource entry name. dump builds an
 * indented text listing. find returns the first view whose text, id name or content description
 * matches. click sends a tap along the path a finger would take. settle and png both draw the root
 * into a bitmap at least 1x1 in size. settle also runs the main looper between draws so that
 * scroll-driven animations move forward.
 */
package com.renravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** Test helper: a text dump of what a window shows, and a PNG of it. */
public final class Screen {
    private Screen() {}

    /** Title of the activity as the action bar shows it. */
    public static String title(Activity a) {
        // The support action bar's title is used when that bar exists, and a null title there
        // becomes "". Without such a bar, String.valueOf turns a null activity title into the text
        // "null".
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
            CharSequence t = ((AppCompatActivity) a).getSupportActionBar().getTitle();
            return t == null ? "" : t.toString();
        }
        return String.valueOf(a.getTitle());
    }

    /** One line per visible view, indented by depth; text, ids and states in brackets. */
    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so returning here also skips
        // all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) line.append(" #").append(id);
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) line.append(" \"").append(t).append('"');
        }
        if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            line.append(" <").append(((ImageView) v).getDrawable().getClass().getSimpleName()).append('>');
        }
        // TextViews are excluded here because their text is already listed in quotes, so the same
        // words would otherwise print twice.
        if (v.getContentDescription() != null && !(v instanceof TextView)) {
            line.append(" {").append(v.getContentDescription()).append('}');
        }
        // The position is relative to the view's own window, so views inside a dialog are placed
        // relative to that dialog and not to the activity.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        line.append("  @").append(xy[0]).append(',').append(xy[1])
            .append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        // A plain container with no id, that is not an AdapterView and is not a support-library
        // class, gets no line of its own, and its children stay at its depth. For example, an
        // unnamed LinearLayout at depth 2 holding a TextView prints the TextView at depth 2, not
        // 3.
        boolean interesting = id != null || v instanceof TextView || v instanceof ImageView
            || v instanceof AdapterView || !(v instanceof ViewGroup) || v.getClass().getName().startsWith("android.support");
        if (interesting) sb.append(line).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), interesting ? depth + 1 : depth, sb);
        }
    }

    static String idName(View v) {
        // Returns null for a view with no id. A generated id with no resource entry makes
        // getResourceEntryName throw, and that is also turned into null, so callers can compare
        // the result without a try.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Software-draws the view into a bitmap and writes it as PNG (real pixels need @GraphicsMode(NATIVE)). */
    public static File png(View root, File out) throws Exception {
        // Math.max(1, ...) is needed because createBitmap rejects a zero width or height, which a
        // view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile comes first so that a bare relative file name still has a parent
        // directory to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /**
     * Lets the screen settle after an input. Under Robolectric nothing draws the window, and
     * Scroller-driven animations (DrawerLayout's slide, ViewDragHelper) only advance in
     * computeScroll(), which runs while drawing: so run the PAUSED main looper forward and
     * draw the window into a scratch bitmap a few times, like frames.
     */
    public static void settle(View root) {
        Bitmap scratch = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Five frames of 400 ms each move the looper 2 s ahead in total. Each draw runs
        // computeScroll so that animations step forward, and the final idle runs whatever the last
        // draw posted.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(new Canvas(scratch));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A visible view showing exactly this text (or having this id name), depth first; null if none. */
    public static View find(View v, String textOrId) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The checks run in this order: text, id name, content description, then children, so a
        // matching parent wins over a matching child. contentEquals compares characters, so styled
        // (Spanned) text still matches a plain String.
        if (v instanceof TextView && textOrId.contentEquals(((TextView) v).getText())) return v;
        if (textOrId.equals(idName(v))) return v;
        if (v.getContentDescription() != null && textOrId.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), textOrId);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks a view the way a finger would reach it: list rows through their AdapterView. */
    public static boolean click(View target) {
        // A view with its own click listener takes the click directly, even when it sits inside a
        // list row.
        if (target.hasOnClickListeners()) return target.performClick(); // a button inside a row
        View child = target;
        // Walks up the tree while keeping the direct child of each ancestor. At the first
        // AdapterView it performs an item click on the row holding the target, using that row's
        // position and item id.
        for (android.view.ViewParent p = target.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(child);
                return list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
            }
            child = (View) p;
        }
        // With no AdapterView above the target, the click goes to the nearest clickable ancestor,
        // or to the target itself when nothing above it is clickable.
        View hit = target; // a finger on a label reaches the clickable row around it (a RecyclerView row)
        while (!hit.isClickable() && hit.getParent() instanceof View) hit = (View) hit.getParent();
        return (hit.isClickable() ? hit : target).performClick();
    }
}
