/*
 * Creates restyled toasts and remembers each one in a static list, so a new toast can cancel those
 * still showing. makeToast builds a standard Toast, swaps its background and text styling, and by
 * default cancels every tracked toast first. The anchor variant then moves the toast to the
 * anchor's vertical screen position.
 */
package com.renravo.Tools;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renravo.R;

import java.util.ArrayList;
import java.util.List;

public class CustomToast extends Toast
{
    /**
     * Holds every toast returned since the last cancelAll, including ones made with
     * dontCancelOthers.
     */
    static List<Toast> toasts=new ArrayList<Toast>();
    protected CustomToast()
    {
        super(null);
    }

    private static void alignToast(Toast toast, View view)
    {
        if(view !=null)
        {
            int[] viewsLoc = new int[2];
            view.getLocationOnScreen(viewsLoc);
            // Pins the toast to the top, horizontally centered, with its y offset set to the
            // anchor's top edge in screen pixels.
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, viewsLoc[1]);
        }
    }

    public static Toast makeToast(Context context, CharSequence cs, int duration,boolean dontCancelOthers)
    {
        Toast toast;

        if(!dontCancelOthers)
            cancelAll();

        toast=Toast.makeText(context, cs, duration);
        View view = toast.getView();
        // Relies on the default layout from Toast.makeText, which holds its text in
        // android.R.id.message; the padding is in pixels.
        view.setBackgroundResource(R.color.default_color_transparent);
        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setPadding(15, 0, 15, 0);


        if(toast !=null)
            toasts.add(toast);

        return toast;
    }

    public static Toast makeToast(Context context, CharSequence cs, int duration)
    {
        return makeToast(context,cs,duration,false);
    }

    public static Toast makeToast(Context context, CharSequence cs, int duration, View anchorView)
    {
        Toast toast = makeToast(context, cs, duration,false);

        if(toast !=null)
            alignToast(toast, anchorView);
        return toast;
    }

    public static void cancelAll()
    {
        // Cancels every tracked toast, then empties the list so they are not cancelled again.
        for(Toast t : toasts)
        {
            if(t!=null)
                t.cancel();
        }
        toasts.clear();
    }
}
