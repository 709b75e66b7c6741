// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a stand-in map: kept in memory, nothing is drawn. */
public final class Polyline {
    private final List<LatLng> points;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        removed = true;
    }

    /** True once the line is removed from its map (by remove() or the map's clear()). */
    public boolean isRemoved() {
        return removed;
    }
}
