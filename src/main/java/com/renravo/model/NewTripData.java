/*
 * Collects what a driver enters for a new trip: times, endpoints, seat options, amenity flags and
 * an optional repeat schedule. toTripInfo turns it into a local TripInfo, deriving seat totals and
 * the price range from the seat options. toJson builds the request body with capitalized keys.
 * seats is not set by the constructor and has to be assigned before toJson, which iterates it
 * directly.
 */
package com.renravo.model;

import com.renravo.Tools.DateUtils.DateConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTripData
{
    public Calendar departureTime;
    public String fromCityName;
    /**
     * Starts at (0,0), but the constructor overwrites it with its argument, which may be null.
     * toJson then writes 0 for both coordinates.
     */
    public LatLng fromLatLng = new LatLng(0, 0);
    public String fromDetail;
    public String toCityName;
    public LatLng toLatLng = new LatLng(0, 0);
    public String toDetail;
    public String wayPoints;
    public String description;
    /**
     * One entry per price tier. Each entry carries its own seat count, so the total number of
     * seats is the sum of the counts, not the list size.
     */
    public List<SeatOption> seats;

    public boolean ladiesOnly;
    public boolean smokeFree;
    public boolean music;
    public boolean cooler;
    public boolean heater;
    public boolean restTime;
    public boolean petsFree;
    public byte midWay;
    public byte luggageType;

    /**
     * Stays null for a one-off trip, and then toJson writes no RepeatTemplate key.
     */
    public TripInfoRepeatTemplate repeatTemplate = null;

    public NewTripData(Calendar departureTime, String fromCityName, LatLng fromLatLng, String fromDetail, String toCityName, LatLng toLatLng, String toDetail, String wayPoints, String description, boolean ladiesOnly, boolean smokeFree, boolean music, boolean cooler, boolean heater, boolean restTime, boolean petsFree, byte midWay, byte luggageType)
    {
        this.departureTime = departureTime;
        this.fromCityName = fromCityName;
        this.fromLatLng = fromLatLng;
        this.fromDetail = fromDetail;
        this.toCityName = toCityName;
        this.toLatLng = toLatLng;
        this.toDetail = toDetail;
        this.wayPoints = wayPoints;
        this.description = description;
        this.ladiesOnly = ladiesOnly;
        this.smokeFree = smokeFree;
        this.music = music;
        this.cooler = cooler;
        this.heater = heater;
        this.restTime = restTime;
        this.petsFree = petsFree;
        this.midWay = midWay;
        this.luggageType = luggageType;
    }

    /**
     * Builds a TripInfo with the given id and the current time as its registration time. View
     * count and passenger flags start at zero or false. Locations, texts and amenity flags are
     * copied by reference and value from this object.
     */
    public TripInfo toTripInfo(long tripId)
    {
        TripInfo tripInfo = new TripInfo();
        tripInfo.id = tripId;
        tripInfo.departureTime = this.departureTime;
        tripInfo.registerTime = DateConverter.now();
        // seatCount first holds the number of seat options, only to decide whether the price loop
        // runs. At the end it is overwritten with the summed seat count.
        tripInfo.seatCount = 0;
        if (seats != null)
            tripInfo.seatCount = (short) seats.size();

        tripInfo.fromCityName = this.fromCityName;
        tripInfo.fromLatLng = this.fromLatLng;
        tripInfo.fromDetail = this.fromDetail;
        tripInfo.toCityName = this.toCityName;
        tripInfo.toLatLng = this.toLatLng;
        tripInfo.toDetail = this.toDetail;
        tripInfo.wayPoints = this.wayPoints;
        tripInfo.description = this.description;

        tripInfo.viewCount = 0;

        tripInfo.minPrice = 0;
        tripInfo.maxPrice = 0;

        tripInfo.ladiesOnly = this.ladiesOnly;
        tripInfo.smokeFree = this.smokeFree;
        tripInfo.music = this.music;
        tripInfo.cooler = this.cooler;
        tripInfo.heater = this.heater;
        tripInfo.restTime = this.restTime;

        tripInfo.petsFree = this.petsFree;

        tripInfo.midWay = this.midWay;
        tripInfo.luggageType = this.luggageType;

        tripInfo.isNowPassenger = false;
        tripInfo.passengerAccepted = false;
        tripInfo.minPrice = 0;
        tripInfo.maxPrice = 0;
        // Accumulates byte counts into a short. For example, options (price 50, count 2) and
        // (price 30, count 1) give totalSeats 3, minPrice 30 and maxPrice 50.
        short totalSeats = 0;
        if (tripInfo.seatCount > 0)
        {
            tripInfo.seats = new ArrayList<TripSeatInfo>();
            // Start the minimum from the first seat so lower prices can replace it
            tripInfo.minPrice = this.seats.get(0).price;

            for (SeatOption seat : this.seats)
            {
                if (tripInfo.minPrice > seat.price)
                {
                    tripInfo.minPrice = seat.price;
                }
                // maxPrice starts at 0, so it ends up holding the highest price as long as prices
                // are not negative.
                if (tripInfo.maxPrice < seat.price)
                {
                    tripInfo.maxPrice = seat.price;
                }
                totalSeats += seat.count;

                // Each option is copied into a TripSeatInfo with 0L as its first argument, keeping
                // the same order as seats.
                tripInfo.seats.add(new TripSeatInfo(0L, seat.price, seat.count, seat.description));
            }
        }
        // An empty or null seats list leaves the total at 0, and the loop above never assigns
        // tripInfo.seats.
        tripInfo.seatCount = totalSeats;

        return tripInfo;
    }

    /**
     * Produces the JSON text sent when creating a trip. A JSONException is only printed, so the
     * caller gets whatever keys were added before the failure.
     */
    public String toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The date is sent as a formatted string from DateConverter, not as a timestamp.
            String departureTimeForAPI = DateConverter.formatDateTime(departureTime);
            json.put("DepartureDateTimeStr", departureTimeForAPI);

            json.put("FromCityName", fromCityName);

            json.put("FromLatLnglatitude", fromLatLng == null ? 0 : fromLatLng.latitude);
            json.put("FromLatLnglongitude", fromLatLng == null ? 0 : fromLatLng.longitude);

            json.put("FromDetail", this.fromDetail);

            json.put("ToCityName", toCityName);

            json.put("ToLatLnglatitude", toLatLng == null ? 0 : toLatLng.latitude);
            json.put("ToLatLnglongitude", toLatLng == null ? 0 : toLatLng.longitude);

            json.put("ToDetail", toDetail);

            json.put("WayPoints", wayPoints);

            json.put("Description", description);

            json.put("LadiesOnly", ladiesOnly);
            json.put("SmokeFree", smokeFree);
            json.put("Music", music);
            json.put("Cooler", cooler);
            json.put("Heater", heater);
            json.put("RestTime", restTime);
            json.put("PetsFree", petsFree);
            json.put("MidWay", midWay);
            json.put("LuggageType", luggageType);

            // Seat objects use lowercase keys (price, count, desc), unlike the top-level keys.
            JSONArray seatsJson = new JSONArray();
            for (SeatOption seat : seats)
            {
                JSONObject seatJson = new JSONObject();
                seatJson.put("price", seat.price);
                seatJson.put("count", seat.count);
                seatJson.put("desc", seat.description);
                seatsJson.put(seatJson);
            }
            json.put("Seats", seatsJson);

            if (this.repeatTemplate != null)
            {
                JSONObject repeatTemplateJson = new JSONObject();
                repeatTemplateJson.put("ID", repeatTemplate.id);
                // The repeat template's first departure is formatted the same way as the trip's
                // own departure time.
                repeatTemplateJson.put("FirstDepartureDateTimeStr", DateConverter.formatDateTime(repeatTemplate.firstDepartureTime));
                repeatTemplateJson.put("DaysCount", repeatTemplate.daysCount);
                repeatTemplateJson.put("WeeklyPattern", repeatTemplate.weeklyPattern);
                repeatTemplateJson.put("ThursdaysDepartureTime", repeatTemplate.thursdaysDepartureTime);
                repeatTemplateJson.put("FridaysDepartureTime", repeatTemplate.fridaysDepartureTime);

                json.put("RepeatTemplate", repeatTemplateJson);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }
}
