/*
 * An activity that holds the map and polyline list that RouteParseTask draws on and updates; map
 * must be set before drawing.
 */
package com.renravo.Tools.directions;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public abstract class RouteMapFragment extends FragmentActivity {
    public GoogleMap map;
    public RouteMapFragment parent;
    public List<TaggedPolyline> polylines = new ArrayList();
}
