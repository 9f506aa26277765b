/*
 * Builds a page of trips from a URL-encoded JSON reply. Each element of "Trips" is handed to the
 * TripInfo constructor, and only entries whose loaded flag is true are kept.
 */
package com.renravo.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripList
{
    public int count;
    public List<TripInfo> trips;

    public TripList(int count)
    {
        this.count = count;
        this.trips = new ArrayList<TripInfo>();
    }

    /**
     * Never returns null. On a decoding or parsing error the result keeps whatever was added
     * before the failure, and count stays 0 if "Count" itself could not be read.
     */
    public static TripList fromJson(String urlEncodedJsonString)
    {
        TripList result = new TripList(0);

        try
        {
            String jsonString = java.net.URLDecoder.decode(urlEncodedJsonString, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonString);
            // Count is the server's figure, so it may be larger than trips.size() when entries are
            // skipped or paged.
            result.count = jsonObj.getInt("Count");

            JSONArray tripsArray = jsonObj.getJSONArray("Trips");
            for (int i = 0; i < tripsArray.length(); i++)
            {
                JSONObject tripInfo = tripsArray.getJSONObject(i);

                TripInfo trip = new TripInfo(tripInfo);
                // Entries the TripInfo constructor could not load are dropped silently, without
                // stopping the loop.
                if (trip.loaded)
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
