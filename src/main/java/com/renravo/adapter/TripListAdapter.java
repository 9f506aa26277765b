/*
 * Renders each trip in a list as one row showing the route cities, seat capacity, accepted and
 * waiting request counts, and departure date and time, plus icons for expired, repeating and full
 * trips. getView inflates a new row for each position, reads the trip from the list given to the
 * constructor, and fills the row. AppUtils.isBeforeToday decides whether a trip counts as past,
 * which controls both the expired icon and the red highlight on waiting requests.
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
import com.renravo.Tools.AppUtils.FontType;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.model.TripInfo;

import java.util.Calendar;
import java.util.List;

public class TripListAdapter extends ArrayAdapter<TripInfo> {
    private final Context context;
    private final List<TripInfo> trips;

    // build the list
    public TripListAdapter(Context context, List<TripInfo> trips) {
        super(context, R.layout.user_trips_list_item, trips);
        this.context = context;
        this.trips = trips;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view recycling: convertView is ignored, so every visibility and colour comes either
        // from the fresh layout or from the code below.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.user_trips_list_item, parent,
                false);
        TripInfo trip = trips.get(position);
        TextView lblSeatCount = (TextView) rowView
                .findViewById(R.id.lblSeatCount);
        ImageView imgExpired = (ImageView) rowView.findViewById(R.id.imgExpired);
        ImageView imgRepeated = (ImageView) rowView.findViewById(R.id.imgRepeated);
        TextView lblAcceptedRequestsCount = (TextView) rowView.findViewById(R.id.lblAcceptedRequestsCount);
        TextView lblWaitingRequestsCount = (TextView) rowView.findViewById(R.id.lblWaitingRequestsCount);
        TextView lblToCityName = (TextView) rowView
                .findViewById(R.id.lblToCityName);
        TextView lblFromCityName = (TextView) rowView
                .findViewById(R.id.lblFromCityName);

        TextView lblDepartureDateTime = (TextView) rowView.findViewById(R.id.lblDepartureDateTime);
        TextView lblPosition = (TextView) rowView.findViewById(R.id.lblPosition);
        ImageView imgIsFull = (ImageView) rowView.findViewById(R.id.imgIsFull);

        // The expired icon is only hidden here, never made visible, so past trips keep whatever
        // visibility the layout gives it.
        if(!AppUtils.isBeforeToday(trip.departureTime))
            imgExpired.setVisibility(ImageView.GONE);

        // A non-null repeatTemplate marks a recurring trip.
        if(trip.repeatTemplate != null)
            imgRepeated.setVisibility(ImageView.VISIBLE);
        else
            imgRepeated.setVisibility(ImageView.GONE);

        lblSeatCount.setText("ظرفیت  " + Integer.toString(trip.seatCount) + "  صندلی");

        // Negative counts are clamped to zero and written back into the TripInfo, so rendering
        // changes the list's model. For example, accepted -1 and total 3 become 0 and 3.
        if(trip.acceptedRequestsCount < 0)
            trip.acceptedRequestsCount = 0;

        if(trip.totalRequestsCount < 0)
            trip.totalRequestsCount = 0;

        lblAcceptedRequestsCount.setText(Integer.toString(trip.acceptedRequestsCount) + " درخواست تائید شده");

        // Waiting requests are total minus accepted, e.g. total 5 and accepted 2 give 3 waiting.
        int waitingRequestsCount = trip.totalRequestsCount - trip.acceptedRequestsCount;
        lblWaitingRequestsCount.setText(Integer.toString(waitingRequestsCount) + " درخواست در انتظار");

        // Waiting requests are shown in red only when there are some and the trip is not before
        // today.
        if((waitingRequestsCount > 0)&&!AppUtils.isBeforeToday(trip.departureTime))
            lblWaitingRequestsCount.setTextColor(Color.RED);

        lblToCityName.setText(trip.toCityName);
        lblFromCityName.setText(trip.fromCityName);
        String dateStr = DateUtils.getDateLabel(trip.departureTime);
        // Hour and minute are zero-padded, so 7:30 shows as "07:30".
        String timeStr = AppUtils.zeroPad(trip.departureTime.get(Calendar.HOUR_OF_DAY), 2) + ":" + AppUtils.zeroPad(trip.departureTime.get(Calendar.MINUTE), 2);
        lblDepartureDateTime.setText(DateConverter.convert(trip.departureTime) + " " + timeStr + " " + dateStr);
        if(trip.full)
            imgIsFull.setVisibility(ImageView.VISIBLE);
        else
            imgIsFull.setVisibility(ImageView.GONE);
        lblPosition.setText(Integer.toString(position));

        // Only the city, date and seat labels get custom fonts, and the request-count labels keep
        // the layout's font.
        AppUtils.applyFont(lblToCityName, getContext().getAssets(), FontType.FarsiFontRenraVo);
        AppUtils.applyFont(lblFromCityName, getContext().getAssets(), FontType.FarsiFontRenraVo);
        AppUtils.applyFont(lblDepartureDateTime, getContext().getAssets(), FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblSeatCount, getContext().getAssets(), FontType.FarsiFontBNazanin);
        return rowView;
    }

}
