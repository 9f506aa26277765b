/*
 * Renders each passenger in a list as one row of a list view, filling in their name, phone
 * numbers, rating stars, age, registration date and time, acceptance status and party size.
 * getView reads the passenger at the given position from the list given to the constructor and
 * builds the row. Glide loads the profile image, DateUtils and DateConverter produce the date
 * text, and AppUtils sets the stars, zero-pads the time and applies the fonts.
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

import com.bumptech.glide.Glide;
import com.renravo.R;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.AppUtils.FontType;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.DateUtils.DateConverter;
import com.renravo.model.Passenger;

import java.util.Calendar;
import java.util.List;

public class PassengerListAdapter extends ArrayAdapter<Passenger> {
    private final Context context;
    private final List<Passenger> passengers;

    // build the list
    public PassengerListAdapter(Context context, List<Passenger> passengers) {
        // The same row layout id is passed to ArrayAdapter and inflated directly in getView.
        super(context, R.layout.passenger_list_item, passengers);
        this.context = context;
        this.passengers = passengers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call inflates a new row and every label is set from
        // scratch.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the list view attaches the returned row itself.
        View rowView = inflater.inflate(R.layout.passenger_list_item, parent,
                false);
        Passenger passenger = passengers.get(position);

        TextView lblNameFamily = (TextView) rowView
                .findViewById(R.id.lblNameFamily);
        TextView lblCellPhone = (TextView) rowView
                .findViewById(R.id.lblCellPhone);
        TextView lblRegisterAsPassengerDate = (TextView) rowView
                .findViewById(R.id.lblRegisterAsPassengerDate);
        TextView lblAge = (TextView) rowView.findViewById(R.id.lblAge);
        TextView lblPosition = (TextView) rowView.findViewById(R.id.lblPosition);

        ImageView imgProfileImage = (ImageView) rowView
                .findViewById(R.id.imgProfileImage);
        final TextView lblStatus = (TextView) rowView.findViewById(R.id.lblStatus);
        final TextView lblCount = (TextView) rowView.findViewById(R.id.lblCount);

        // load profile image
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
        options.dontAnimate();

        // Stripping "_thumb" turns a thumbnail URL into the full image URL, e.g. "p12_thumb.jpg"
        // becomes "p12.jpg". imageUrl must be non-null or replace throws.
        Glide
                .with(getContext())
                .load(passenger.imageUrl.replace("_thumb", ""))
                .apply(options)
                .into(imgProfileImage);

        lblNameFamily.setText(passenger.firstName + " " + passenger.surname);
        // cellPhone2 is appended only when it has text, with "-" only when cellPhone1 is
        // non-empty: "0912" and "0935" give "0912-0935", while "" and "0935" give "0935".
        // cellPhone1 must be non-null whenever cellPhone2 has text.
        String cellPhone = passenger.cellPhone1;

        if ((passenger.cellPhone2 != null) && !passenger.cellPhone2.equals(""))
        {
            if (!cellPhone.equals(""))
                cellPhone += "-";
            cellPhone += passenger.cellPhone2;
        }

        ImageView imgStar2 = (ImageView) rowView.findViewById(R.id.imgStar2);
        ImageView imgStar3 = (ImageView) rowView.findViewById(R.id.imgStar3);
        ImageView imgStar4 = (ImageView) rowView.findViewById(R.id.imgStar4);
        ImageView imgStar5 = (ImageView) rowView.findViewById(R.id.imgStar5);


        // A passenger with no ratings is drawn as if rated 2. Otherwise the stored rate is used.
        // Only stars two to five are passed.
        if(passenger.rateCount == 0)
            AppUtils.setRatingImages(imgStar2, imgStar3, imgStar4, imgStar5, (byte)2,R.drawable.ic_star_13_empty);
        else
            AppUtils.setRatingImages(imgStar2, imgStar3, imgStar4, imgStar5, passenger.rate,R.drawable.ic_star_13_empty);
        lblCellPhone.setText(cellPhone);
        lblAge.setText("سن " + String.valueOf(passenger.age) + " سال");
        String dateStr = DateUtils.getDateLabel(passenger.registerDateTime);
        // Hour and minute are padded to two digits, so 9:05 shows as "09:05". The label reads
        // converted date, then time, then the date label.
        String timeStr = AppUtils.zeroPad(passenger.registerDateTime.get(Calendar.HOUR_OF_DAY), 2) + ":" + AppUtils.zeroPad(passenger.registerDateTime.get(Calendar.MINUTE), 2);
        lblRegisterAsPassengerDate.setText(DateConverter.convert(passenger.registerDateTime) + " " + timeStr + " " + dateStr);
        // Shows the zero-based position in the list.
        lblPosition.setText(Integer.toString(position));

        // Accepted passengers get the app's default colour, and pending ones get red text asking
        // for approval.
        if(passenger.accepted)
        {
            lblStatus.setText("تائید شده");
            lblStatus.setTextColor(getContext().getResources().getColor(R.color.default_color));
        }
        else
        {
            lblStatus.setText("در انتظار تائید شما...");
            lblStatus.setTextColor(Color.RED);
        }

        lblCount.setText(Integer.toString(passenger.count) + " نفر");
        // Fonts are reapplied on every call because each row is freshly inflated.
        AppUtils.applyFont(lblNameFamily, getContext().getAssets(), AppUtils.FontType.FarsiFontRenraVo);
        AppUtils.applyFont(lblCellPhone, getContext().getAssets(), FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblRegisterAsPassengerDate, getContext().getAssets(), FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblAge, getContext().getAssets(), FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblStatus, getContext().getAssets(), FontType.FarsiFontBNazanin);
        AppUtils.applyFont(lblCount, getContext().getAssets(), FontType.FarsiFontBNazanin);
        return rowView;
    }

}
