/*
 * Builds a list of the user's trips from a URL-encoded JSON reply. It decodes and parses the text,
 * takes the total from "Count" and converts each "MyTrips" element into a MyTrip. Departure
 * strings are parsed by DateConverter.
 */
package com.renravo.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTripList
{

    public int count;
    public List<MyTrip> trips;

    /**
     * The count is stored as given and is not tied to the size of trips, which starts empty.
     */
    public MyTripList(int count)
    {
        this.count = count;
        this.trips = new ArrayList<MyTrip>();
    }

    /**
     * Always returns a non-null list. If a key is missing partway through, the error is printed
     * and the trips added before it are kept. For example, when the third element lacks
     * "Accepted", the list holds two trips.
     */
    public static MyTripList fromJson(String urlEncodedJsonString)
    {
        MyTripList result = new MyTripList(0);

        try
        {
            String jsonString = java.net.URLDecoder.decode(urlEncodedJsonString, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonString);
            // Count comes from the reply itself, so it can differ from trips.size(), for example
            // when the server reports a total larger than one page.
            result.count = jsonObj.getInt("Count");

            JSONArray myTripsArray = jsonObj.getJSONArray("MyTrips");
            for (int i = 0; i < myTripsArray.length(); i++)
            {
                JSONObject tripInfo = myTripsArray.getJSONObject(i);
                MyTrip trip = new MyTrip();
                // The element's "ID" goes into passengerId, while "TripID" identifies the trip
                // itself.
                trip.passengerId = tripInfo.getLong("ID");
                trip.tripId = tripInfo.getLong("TripID");
                trip.origin = tripInfo.getString("FromCityName");
                trip.destination = tripInfo.getString("ToCityName");

                String dateString = tripInfo.getString("DepartureDateTimeStr");
                trip.departureTime = com.renravo.Tools.DateUtils.DateConverter.parseDateTime(dateString);
                trip.confirmed = tripInfo.getBoolean("Accepted");
                trip.done = tripInfo.getBoolean("PassengerDone");
                trip.rated = tripInfo.getBoolean("RatedByPassenger");

                result.trips.add(trip);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
