/*
 * Turns each Alert in its list into an alerts_item row. The row shows an icon for the visited
 * state, a line with the day name, the zero-padded 24-hour time and the short date, the
 * description, and the row index as text. The constructor passes the same list to ArrayAdapter,
 * which supplies the row count, while getView reads entries from it by position.
 */
package com.renravo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravo.R;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils;
import com.renravo.model.Alert;

import java.util.Calendar;
import java.util.List;

public class AlertsAdapter extends ArrayAdapter<Alert> {
    private final Context context;
    private final List<Alert> alerts;

    public AlertsAdapter(Context context, List<Alert> alerts) {
        super(context, R.layout.alerts_item, alerts);
        this.context = context;
        this.alerts = alerts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.alerts_item, parent, false);
        Alert alert = alerts.get(position);
        // These lookups assume alerts_item defines all four ids, because every result is used
        // below without a null check.
        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
        TextView lblDateTime = (TextView) rowView.findViewById(R.id.lblDateTime);
        TextView lblAlertDesc = (TextView) rowView.findViewById(R.id.lblAlertDesc);
        TextView lblPosition = (TextView) rowView.findViewById(R.id.lblPosition);
        if (alert.visited)
            imgIcon.setImageResource(R.drawable.openalert);
        else
            imgIcon.setImageResource(R.drawable.closedalert);

        String shortDate = DateUtils.formatDate(alert.dateTime);
        // Hours come from HOUR_OF_DAY, so an alert at 9:05 in the evening shows "21:05" between
        // the day name and the short date.
        String timeStr = AppUtils.zeroPad(alert.dateTime.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                AppUtils.zeroPad(alert.dateTime.get(Calendar.MINUTE), 2);
        lblDateTime.setText(DateUtils.DateConverter.getDayName(alert.dateTime) + " " + timeStr + " " + shortDate);

        lblAlertDesc.setText(alert.description);

        // The index is written as text, so the fourth row shows "3".
        lblPosition.setText(Integer.toString(position));

        // Only the date and description labels get FarsiFontBNazanin. The position label keeps the
        // layout's font.
        AppUtils.applyFont(lblDateTime, getContext().getAssets(), AppUtils.FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblAlertDesc, getContext().getAssets(), AppUtils.FontType.FarsiFontBNazanin);

        return rowView;
    }
}
