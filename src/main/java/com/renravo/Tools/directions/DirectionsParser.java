/*
 * Turns a Directions JSON response into a Route. The distance and duration summary comes from the
 * first leg read. For each route, one path is built from the decoded encoded polyline of every
 * step in every leg, with each point stored as a map of "lat" and "lng" strings. A parse failure
 * stops the work and returns whatever was built up to that point.
 */
package com.renravo.Tools.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsParser {
    // Decodes an encoded polyline string into a list of coordinates.
    private List<LatLng> decodePolyline(String str) {
        // Follows the encoded polyline format: each value is a signed delta from the previous
        // point, in units of 1e-5 degrees.
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int length = str.length();
        int lng = 0;
        int lat = 0;
        while (index < length) {
            int shift = 0;
            int result = 0;
            int b;
            do {
                // Each character minus 63 carries 5 data bits, least significant chunk first. A
                // value of 32 or more, meaning bit 0x20 is set, means another chunk follows.
                b = str.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            // The lowest bit marks a negative value. "A" decodes to b=2, which gives +1, and "@"
            // decodes to b=1, which gives ~0 = -1, so each is a 0.00001-degree step from the
            // previous point.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            shift = 0;
            result = 0;
            do {
                b = str.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            points.add(new LatLng(lat / 100000.0d, lng / 100000.0d));
        }
        return points;
    }

    public Route parse(JSONObject jsonObject) {
        Route route = new Route();
        try {
            JSONArray routeArray = jsonObject.getJSONArray("routes");
            for (int i = 0; i < routeArray.length(); i++) {
                List path = new ArrayList();
                JSONArray legs = ((JSONObject) routeArray.get(i)).getJSONArray("legs");
                for (int j = 0; j < legs.length(); j++) {
                    // Only the first leg of the first route fills in the summary, and later legs
                    // and routes leave it unchanged.
                    if (route.distanceText == null) {
                        route.distanceText = ((JSONObject) legs.get(j)).getJSONObject("distance").getString("text");
                        route.distanceValue = ((JSONObject) legs.get(j)).getJSONObject("distance").getInt("value");
                        route.durationText = ((JSONObject) legs.get(j)).getJSONObject("duration").getString("text");
                        route.durationValue = ((JSONObject) legs.get(j)).getJSONObject("duration").getInt("value");
                    }
                    JSONArray steps = ((JSONObject) legs.get(j)).getJSONArray("steps");
                    for (int k = 0; k < steps.length(); k++) {
                        // A truncated polyline string makes charAt throw. The catch-all below
                        // swallows this, so that route's path is never added.
                        String polyline = (String) ((JSONObject) ((JSONObject) steps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePolyline(polyline);
                        for (int l = 0; l < list.size(); l++) {
                            HashMap<String, String> hashMap = new HashMap();
                            hashMap.put("lat", Double.toString(list.get(l).latitude));
                            hashMap.put("lng", Double.toString(list.get(l).longitude));
                            path.add(hashMap);
                        }
                    }
                }
                // path is created and added once per route, and collects the points of every leg
                // of the route.
                route.paths.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
        }
        return route;
    }

    public class Route {
        /**
         * Stays at -1 when no leg was read, while durationValue defaults to 0.
         */
        public int distanceValue = -1;
        public String distanceText;
        public int durationValue;
        public String durationText;
        /**
         * Holds one inner list per route, with points in Double.toString form for DrawTask-style
         * parsing back to doubles.
         */
        public List<List<HashMap<String, String>>> paths = new ArrayList();
    }
}
