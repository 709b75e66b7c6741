// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps.model;

/** A marker image; the stand-in map draws none, so it keeps nothing of it. */
public final class BitmapDescriptor {
}
