/*
 * Asks the place autocomplete endpoint for predictions matching the typed text, limited by a
 * country components filter. Each prediction becomes a CityItem built from its description and
 * place_id. The list is stored in the static predictions field and also returned. The network I/O
 * blocks the calling thread.
 */
package com.renravo.Tools.directions;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocomplete {
    /**
     * Shared across calls. Each call resets it to null first, so a failed request leaves null
     * rather than an older call's results.
     */
    public static ArrayList<CityItem> predictions = null;

    public static ArrayList autocomplete(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            predictions = null;
            // The input is URL-encoded so that spaces and non-ASCII text reach the query intact.
            conn = (HttpURLConnection) new URL((DirectionsFetcher.apiBaseUrl + "place/autocomplete/json?key=YOUR_API_KEY&components=country:ir") + ("&input=" + URLEncoder.encode(input, "utf8"))).openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            char[] buff = new char[1024];
            while (true) {
                int read = in.read(buff);
                if (read == -1) {
                    break;
                }
                jsonResults.append(buff, 0, read);
            }
            if (conn != null) {
                conn.disconnect();
            }
            try {
                JSONArray predsJsonArray = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
                // The list is sized to the number of predictions. If JSON fails partway through,
                // the list keeps the items read so far, and if "predictions" itself is missing the
                // field stays null.
                predictions = new ArrayList(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    JSONObject jsonObject = predsJsonArray.getJSONObject(i);
                    predictions.add(new CityItem(jsonObject.getString("description"), jsonObject.getString("place_id")));
                }
            } catch (JSONException e) {
                Log.e("", "Cannot process JSON results", e);
            }
            return predictions;
        } catch (MalformedURLException e2) {
            if (conn != null) {
                conn.disconnect();
            }
            // The field was reset at the start, so a connection failure returns null.
            return predictions;
        } catch (IOException e3) {
            if (conn != null) {
                conn.disconnect();
            }
            return predictions;
        } catch (Throwable th) {
            if (conn != null) {
                conn.disconnect();
            }
            throw th;
        }
    }
}
