/*
 * Looks up a place id's coordinates through the place details endpoint. The network I/O runs on
 * the calling thread. A bad URL, an I/O failure or a response without result.geometry.location
 * returns null. Any other throwable is rethrown after the connection is disconnected.
 */
package com.renravo.Tools.directions;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceLocationFetcher {
    public static LatLng fetchLocation(String placeId) {
        HttpURLConnection conn = null;
        StringBuilder jsonResult = new StringBuilder();
        try {
            // placeId is URL-encoded so that any characters it contains survive in the query
            // string.
            URL url = new URL(DirectionsFetcher.apiBaseUrl + "place/details/json" + ("?placeid=" + URLEncoder.encode(placeId, "utf8")) + "&key=YOUR_API_KEY");
            System.out.println("URL: " + url.getPath());
            System.out.println("******************************* connexion au serveur *****************************************");
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            // The body is read in chunks of up to 1024 chars until read returns -1.
            char[] buff = new char[1024];
            while (true) {
                int read = in.read(buff);
                if (read == -1) {
                    break;
                }
                jsonResult.append(buff, 0, read);
            }
            System.out.println("le json result" + jsonResult.toString());
            // The connection is released before parsing, and every failure branch below also
            // disconnects before leaving.
            if (conn != null) {
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        } catch (IOException e2) {
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        } catch (Throwable th) {
            if (conn != null) {
                conn.disconnect();
            }
            throw th;
        }
        try {
            System.out.println("fabrication du Json Objet");
            // A missing "result", "geometry", "location", "lat" or "lng" throws JSONException,
            // which is reported as null.
            JSONObject result = new JSONObject(jsonResult.toString()).getJSONObject("result");
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            System.out.println("la chaine Json " + location);
            return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        } catch (JSONException e3) {
            return null;
        }
    }
}
