// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps.model;

/** A marker on a stand-in map: kept in memory, nothing is drawn. */
public final class Marker {
    private final LatLng position;
    private String title;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        infoWindowShown = !removed;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
    }

    /** True once the marker is removed from its map (by remove() or the map's clear()). */
    public boolean isRemoved() {
        return removed;
    }
}
