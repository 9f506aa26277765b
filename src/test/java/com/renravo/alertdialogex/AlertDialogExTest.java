package com.renravo.alertdialogex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import com.renravo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogExTest {

    /** In a plain (non-AppCompat) activity, as Prefs and ContactActivity use it: a button runs its listener, then closes. */
    @Test
    public void buttonCallsListenerThenDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AlertDialogEx[] clicked = new AlertDialogEx[1];
        final int[] which = new int[1];
        AlertDialogEx dialog = new AlertDialogEx.AlertDialogBuilder(activity)
                .setTitle("")
                .setMessage("پیام")
                .setCancelable(false)
                .setNegativeButton("خیر", null)
                .setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                    @Override
                    public void onClick(AlertDialogEx d, int w) {
                        clicked[0] = d;
                        which[0] = w;
                    }
                })
                .create();
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.alert_title).getVisibility());
        assertEquals("پیام", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        dialog.findViewById(R.id.alert_positive).performClick();
        assertSame(dialog, clicked[0]);
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.findViewById(R.id.alert_negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(clicked[0] != null);
    }
}
