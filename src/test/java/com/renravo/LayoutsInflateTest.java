/*
 * Inflates every layout that lives in the app's own src/main/res/layout folder, each in a fresh
 * AppCompat-themed FragmentActivity. The test fails with a list of every layout that threw, or
 * when no layout was checked at all.
 */
package com.renravo;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /** Each of the app's own layouts (R.layout also lists the libraries') inflates in an AppCompat-themed activity. */
    @Test
    public void everyAppLayoutInflates() throws Exception {
        List<String> failures = new ArrayList<String>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also carries the libraries' layouts. Only names with an XML file under this
            // relative path are checked, so the test must run from the module folder.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) {
                continue;
            }
            // a fresh activity each time, so <fragment> tags of different layouts can't clash
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
            // The theme is set before create so that AppCompat widgets find their attributes when
            // inflating.
            controller.get().setTheme(R.style.AppTheme);
            FragmentActivity activity = controller.create().get();
            try {
                // Passing a parent and attaching makes the root's layout parameters load as well.
                activity.getLayoutInflater().inflate(field.getInt(null), new FrameLayout(activity), true);
                inflated++;
            } catch (Exception e) {
                // A failing layout is recorded and the loop goes on, so one run reports every
                // broken layout.
                failures.add(field.getName() + ": " + e);
            }
            controller.destroy();
        }
        assertTrue(failures.toString(), failures.isEmpty());
        // Guards against passing with nothing checked, as when run from a folder where no layout
        // file is found.
        assertTrue(inflated > 0);
    }
}
