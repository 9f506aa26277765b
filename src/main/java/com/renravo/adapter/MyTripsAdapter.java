/*
 * Renders each MyTrip as a my_trips_item row. The row shows the origin and destination city names,
 * a line with the departure day name, time and date, a coloured status text, and the position as
 * text. An expired marker stays visible for trips departing before today. The constructor passes
 * the same list to ArrayAdapter, which supplies the row count, while getView reads entries from it
 * by position.
 */
package com.renravo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravo.R;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils;
import com.renravo.model.MyTrip;

import java.util.Calendar;
import java.util.List;

public class MyTripsAdapter extends ArrayAdapter<MyTrip> {
    private final Context context;
    private final List<MyTrip> trips;

    public MyTripsAdapter(Context context, List<MyTrip> trips) {
        super(context, R.layout.my_trips_item, trips);
        this.context = context;
        this.trips = trips;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.my_trips_item, parent, false);
        MyTrip trip = trips.get(position);
        TextView lblStatus = (TextView) rowView.findViewById(R.id.lblStatus);
        TextView lblToCityName = (TextView) rowView.findViewById(R.id.lblToCityName);
        TextView lblFromCityName = (TextView) rowView.findViewById(R.id.lblFromCityName);
        TextView lblDepartureDateTime = (TextView) rowView.findViewById(R.id.lblDepartureDateTime);
        TextView lblPosition = (TextView) rowView.findViewById(R.id.lblPosition);
        ImageView imgExpired = (ImageView) rowView.findViewById(R.id.imgExpired);
        // The marker is only hidden, never shown, so for past departures it keeps the visibility
        // the layout gives it. This holds because each call inflates a new row.
        if (!AppUtils.isBeforeToday(trip.departureTime))
            imgExpired.setVisibility(View.GONE);

        // Confirmed trips get one fixed status text in green, and unconfirmed trips get another in
        // red.
        if (trip.confirmed) {
            lblStatus.setText("\u062a\u0627\u06cc\u06cc\u062f \u0634\u062f\u0647 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647");
            lblStatus.setTextColor(Color.GREEN);
        } else {
            lblStatus.setText("\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u062a\u0627\u0626\u06cc\u062f \u0631\u0627\u0646\u0646\u062f\u0647...");
            lblStatus.setTextColor(Color.RED);
        }
        String shortDate = DateUtils.formatDate(trip.departureTime);
        // Hours come from HOUR_OF_DAY, so a departure at 7:30 in the evening shows "19:30" between
        // the day name and the short date.
        String timeStr = AppUtils.zeroPad(trip.departureTime.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                AppUtils.zeroPad(trip.departureTime.get(Calendar.MINUTE), 2);
        lblDepartureDateTime.setText(DateUtils.DateConverter.getDayName(trip.departureTime) + " " + timeStr + " " + shortDate);

        lblToCityName.setText(trip.destination);
        lblFromCityName.setText(trip.origin);

        // The position goes into the row as text, so the first trip shows "0".
        lblPosition.setText(Integer.toString(position));

        // The city names use FarsiFontRenraVo and the date uses FarsiFontBNazanin. The status
        // and position labels keep the layout font.
        AppUtils.applyFont(lblToCityName, getContext().getAssets(), AppUtils.FontType.FarsiFontRenraVo);
        AppUtils.applyFont(lblFromCityName, getContext().getAssets(), AppUtils.FontType.FarsiFontRenraVo);
        AppUtils.applyFont(lblDepartureDateTime, getContext().getAssets(), AppUtils.FontType.FarsiFontBNazanin);

        return rowView;
    }
}
