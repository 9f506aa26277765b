// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline): a line drawn on
// the stand-in's map view until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;
    private final View view;

    /** Made by GoogleMap.addPolyline: owner is the map's line list, view the map's view. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        this.options = options;
        this.owner = owner;
        this.view = view;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
