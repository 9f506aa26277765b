/*
 * Shows search results as RecyclerView rows. An entry with id -1 becomes a progress row, and every
 * other entry becomes a trip card. onCreateViewHolder and onBindViewHolder hand off to
 * inflateViewHolder and bindTrip, which treat view type 0 as the progress row and bind nothing
 * into it. A card shows the cities, seats, departure, car type, stars, markers and driver photo.
 * Tapping a card records the position in SearchFragment.instance and asks it to show the trip.
 */
package com.renravo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renravo.R;
import com.renravo.ProfileFragment;
import com.renravo.SearchFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.DateUtils;
import com.renravo.database.FavoriteTripDatabase;
import com.renravo.model.TripInfo;

import java.util.Calendar;
import java.util.List;

public class TripsRecyclerAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<TripInfo> trips;

    public TripsRecyclerAdapter(Context context, List<TripInfo> trips) {
        this.context = context;
        this.trips = trips;
    }

    // A trip with id -1 stands for the loading row
    @Override
    public int getItemViewType(int position) {
        // If index 10 holds a trip with id -1, it gets type 0 and the progress layout, while
        // indexes 0 to 9 with real ids get type 1.
        return trips.get(position).id == -1 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public TripViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item_progress,
                    parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item,
                    parent, false);
        }

        return new TripViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTrip((TripViewHolder) holder, position);
    }

    /**
     * Caches each view a trip card needs, so a recycled row is refilled without new lookups. root
     * is the whole row and receives the click listener.
     */
    public static class TripViewHolder extends RecyclerView.ViewHolder {
        public TextView lblFromCityName;
        public TextView lblToCityName;
        public TextView lblSeatCount;
        public TextView lblDepartureDateTime;
        public TextView lblCarType;
        public ImageView imgStar2;
        public ImageView imgStar3;
        public ImageView imgStar4;
        public ImageView imgStar5;
        public ImageView imgFavorite;
        public ImageView imgExpired;
        public ImageView imgStatus;
        public ImageView imgDriverImage;
        public View root;

        public TripViewHolder(View v) {
            super(v);
            this.root = v;
            lblFromCityName = (TextView) v.findViewById(R.id.lblFromCityName);
            lblToCityName = (TextView) v.findViewById(R.id.lblToCityName);
            lblSeatCount = (TextView) v.findViewById(R.id.lblSeatCount);
            lblDepartureDateTime = (TextView) v.findViewById(R.id.lblDepartureDateTime);
            lblCarType = (TextView) v.findViewById(R.id.lblCarType);
            imgStar2 = (ImageView) v.findViewById(R.id.imgStar2);
            imgStar3 = (ImageView) v.findViewById(R.id.imgStar3);
            imgStar4 = (ImageView) v.findViewById(R.id.imgStar4);
            imgStar5 = (ImageView) v.findViewById(R.id.imgStar5);
            imgFavorite = (ImageView) v.findViewById(R.id.imgFavorite);
            imgExpired = (ImageView) v.findViewById(R.id.imgExpired);
            imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
            imgDriverImage = (ImageView) v.findViewById(R.id.imgDriverImage);
        }
    }

    public void bindTrip(final TripViewHolder tripViewHolder, final int position) {
        // Type 0 rows get no data and no click listener.
        if (tripViewHolder.getItemViewType() != 0) {
            final TripInfo trip = trips.get(position);
            // Each bind replaces the listener left by the trip this holder showed before,
            // capturing this bind's position and trip.
            tripViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchFragment.instance.selectedPosition = position;
                    SearchFragment.instance.showTripInfo(trip);
                }
            });
            tripViewHolder.lblFromCityName.setText(trip.fromCityName);
            // With no ratings yet, the stars are drawn for a rate of 2 instead of trip.rate. Both
            // branches pass ic_star_13_empty as the empty-star image.
            if (trip.rateCount == 0)
                AppUtils.setRatingImages(tripViewHolder.imgStar2, tripViewHolder.imgStar3, tripViewHolder.imgStar4, tripViewHolder.imgStar5, (byte) 2,
                        R.drawable.ic_star_13_empty);
            else
                AppUtils.setRatingImages(tripViewHolder.imgStar2, tripViewHolder.imgStar3, tripViewHolder.imgStar4,
                        tripViewHolder.imgStar5, trip.rate, R.drawable.ic_star_13_empty);

            // currentUser is checked first, so FavoriteTripDatabase is queried only when a user is
            // set. The marker shows only if that database holds this trip id.
            if (ProfileFragment.currentUser == null || FavoriteTripDatabase.instance.getTrip(trip.id) == null)
                tripViewHolder.imgFavorite.setVisibility(View.GONE);
            else
                tripViewHolder.imgFavorite.setVisibility(View.VISIBLE);

            // Each marker sets both visibility states because holders are recycled. Only hiding it
            // would leave it hidden on a later trip that needs it.
            if (!AppUtils.isBeforeToday(trip.departureTime))
                tripViewHolder.imgExpired.setVisibility(View.GONE);
            else
                tripViewHolder.imgExpired.setVisibility(View.VISIBLE);

            if (!trip.isNowPassenger)
                tripViewHolder.imgStatus.setVisibility(View.GONE);
            else {
                tripViewHolder.imgStatus.setVisibility(View.VISIBLE);
                if (trip.passengerAccepted)
                    tripViewHolder.imgStatus.setImageResource(R.drawable.ic_accepted);
                else
                    tripViewHolder.imgStatus.setImageResource(R.drawable.ic_wait_for_accept);
            }

            // seatCount prints as a plain number, so 3 shows as "3" followed by the fixed text.
            tripViewHolder.lblSeatCount.setText(trip.seatCount + " \u0635\u0646\u062f\u0644\u06cc \u062e\u0627\u0644\u06cc");
            tripViewHolder.lblToCityName.setText(trip.toCityName);
            tripViewHolder.lblFromCityName.setText(trip.fromCityName);
            String shortDate = DateUtils.formatDate(trip.departureTime);
            String timeStr = AppUtils.zeroPad(trip.departureTime.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                    AppUtils.zeroPad(trip.departureTime.get(Calendar.MINUTE), 2);
            String dateStr = DateUtils.DateConverter.getDayName(trip.departureTime) + " " + timeStr + " " + shortDate;
            tripViewHolder.lblDepartureDateTime.setText(dateStr);
            tripViewHolder.lblCarType.setText(trip.carType);

            // When the URL contains "img=&", a bundled picture is chosen by a case-insensitive
            // "sex=f" match and scaled to 30 dp. "sex=F" gives the woman picture, and anything
            // else gives the man picture.
            if (trip.userImage.contains("img=&")) {
                if (trip.userImage.toLowerCase().contains("sex=f"))
                    tripViewHolder.imgDriverImage.setImageResource(R.drawable.user_woman_driver_72);
                else
                    tripViewHolder.imgDriverImage.setImageResource(R.drawable.user_man_driver_72);

                AppUtils.setScaledImage(context, null, tripViewHolder.imgDriverImage,
                        AppUtils.dpToPx(context, 30));
            } else {
                // Otherwise Glide loads the URL with every "_thumb" removed, so "photo_thumb.jpg"
                // becomes "photo.jpg", and dontAnimate turns off the default animation.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.dontAnimate();

                Glide.with(context)
                        .load(trip.userImage.replace("_thumb", ""))
                        .apply(requestOptions)
                        .into(tripViewHolder.imgDriverImage);
            }

            // City names use FarsiFontRenraVo; the date, car type and seat count use
            // FarsiFontBNazanin.
            AppUtils.applyFont(tripViewHolder.lblToCityName, context.getAssets(), AppUtils.FontType.FarsiFontRenraVo);
            AppUtils.applyFont(tripViewHolder.lblFromCityName, context.getAssets(), AppUtils.FontType.FarsiFontRenraVo);
            AppUtils.applyFont(tripViewHolder.lblDepartureDateTime, context.getAssets(), AppUtils.FontType.FarsiFontBNazanin);
            AppUtils.applyFont(tripViewHolder.lblCarType, context.getAssets(), AppUtils.FontType.FarsiFontBNazanin);
            AppUtils.applyFont(tripViewHolder.lblSeatCount, context.getAssets(), AppUtils.FontType.FarsiFontBNazanin);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the progress row, since it is an entry in the same list.
        return trips.size();
    }
}
