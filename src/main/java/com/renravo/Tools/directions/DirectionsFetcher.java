/*
 * Builds a Directions request from a start point, an end point and optional waypoints, then
 * fetches and draws the route in two chained AsyncTasks. RouteDownloadTask downloads the response
 * body off the main thread. Its onPostExecute starts RouteParseTask, which turns the JSON into a
 * Route with DirectionsParser and then draws it on the map of the given RouteMapFragment as a red
 * polyline. The static apiBaseUrl is shared with PlaceLocationFetcher and PlacesAutocomplete, so
 * changing it redirects all three.
 */
package com.renravo.Tools.directions;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.renravo.Tools.directions.DirectionsParser.Route;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DirectionsFetcher {
    /** Base address of Google's web APIs (directions, place autocomplete, place details); tests and the launcher point it at the local stand-in. */
    public static String apiBaseUrl = "https://maps.googleapis.com/maps/api/";

    /**
     * Returns at once and the route shows up later on mapFragment.map. AsyncTask.execute has to be
     * called from the main thread.
     */
    public static void requestDirections(RouteMapFragment mapFragment, LatLng startLatLng, LatLng endLatLng, List<LatLng> waypoints) {
        new RouteDownloadTask(mapFragment).execute(new String[]{buildUrl(startLatLng, endLatLng, waypoints)});
    }

    private static String buildUrl(LatLng start, LatLng end, List<LatLng> waypoints) {
        // Coordinates are joined in Double's default string form. For example, start (1.5, 2.0),
        // end (3.0, 4.0) and waypoints [(5, 6), (7, 8)] give
        // "origin=1.5,2.0&destination=3.0,4.0&waypoints=5.0,6.0|7.0,8.0&sensor=false&key=…". The
        // "|" separators are not percent-encoded.
        String parameters = ((("origin=" + start.latitude + "," + start.longitude) + "&") + "destination=" + end.latitude + "," + end.longitude) + "&";
        String waypointsF = "";
        // When waypoints is null or empty, the waypoints parameter is left out completely.
        if (waypoints != null && waypoints.size() > 0) {
            waypointsF = waypoints.get(0).latitude + "," + waypoints.get(0).longitude;
            for (int i = 1; i < waypoints.size(); i++) {
                waypointsF = (waypointsF + "|") + (waypoints.get(i).latitude + "," + waypoints.get(i).longitude);
            }
            waypointsF = "waypoints=" + waypointsF + "&";
        }
        return apiBaseUrl + "directions/json?" + ((parameters + waypointsF) + "sensor=false&key=YOUR_DIRECTIONS_API_KEY");
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, which keeps JSON
     * valid. Any exception inside the try is logged and leaves data as "", so callers get an empty
     * string instead of an error. Only the close in finally can throw IOException.
     */
    private static String download(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            data = sb.toString();
            Log.d("downloadUrl", data);
            br.close();
        } catch (Exception e2) {
            Log.d("Exception", e2.toString());
        } finally {
            if (iStream != null)
                iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * The task holds the fragment and passes it on to the parse task, so both stages draw on the
     * same map and polyline list.
     */
    private static class RouteDownloadTask extends AsyncTask<String, Void, String> {
        RouteMapFragment mapFragment;

        public RouteDownloadTask(RouteMapFragment fragment) {
            this.mapFragment = fragment;
        }

        @Override // android.os.AsyncTask
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = DirectionsFetcher.download(url[0]);
                Log.d("Background Task data", data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread and starts parsing in the background. If the download
            // failed, result is "", parsing fails and nothing is drawn.
            new RouteParseTask(this.mapFragment).execute(new String[]{result});
        }
    }

    private static class RouteParseTask extends AsyncTask<String, Integer, Route> {
        RouteMapFragment mapFragment;

        public RouteParseTask(RouteMapFragment fragment) {
            this.mapFragment = fragment;
        }

        @Override
        protected Route doInBackground(String... jsonData) {
            return parse(jsonData);
        }

        /**
         * Any failure, such as empty or malformed JSON, ends up as a null route instead of an
         * exception.
         */
        protected Route parse(String... jsonData) {
            Route route = null;
            try {
                route = new DirectionsParser().parse(new JSONObject(jsonData[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return route;
        }

        @Override
        protected void onPostExecute(Route result) {
            draw(result);
        }

        protected void draw(Route route) {
            // durationText is set only once at least one leg has been read, so a response with no
            // routes draws nothing.
            if (route != null && route.paths != null && route.durationText != null) {
                PolylineOptions polyLineOptions = null;
                if (route != null) {
                    int i = 0;
                    // polyLineOptions is rebuilt for each path, so after the loop only the options
                    // for the last path get drawn. The "lat"/"lng" strings stored by
                    // DirectionsParser are parsed back into doubles here.
                    while (true) {
                        if (i >= route.paths.size()) {
                            break;
                        }
                        List points = new ArrayList();
                        polyLineOptions = new PolylineOptions();
                        Iterator it = route.paths.get(i).iterator();
                        while (it.hasNext()) {
                            HashMap<String, String> point = (HashMap) it.next();
                            points.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                        }
                        polyLineOptions.addAll(points);
                        polyLineOptions.width(7.0f);
                        polyLineOptions.color(Color.RED);
                        Log.d("onPostExecute", "onPostExecute line options decoded");
                        i++;
                    }
                }
                if (polyLineOptions != null) {
                    // Drawing is skipped when the activity is finishing.
                    if (!this.mapFragment.isFinishing()) {
                        // Removes the first polyline with the same tag from both the map and the
                        // list before adding the new one, so the route drawn last time is replaced
                        // instead of stacked.
                        TaggedPolyline.removeByTag(this.mapFragment.polylines, "");
                        this.mapFragment.polylines.add(new TaggedPolyline(this.mapFragment.map.addPolyline(polyLineOptions), ""));
                    }
                } else {
                    Log.d("onPostExecute", "without Polylines drawn");
                }
            }
        }
    }
}
