// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps.model;

/** A marker image; this stand-in only remembers the drawable resource it was made from. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
