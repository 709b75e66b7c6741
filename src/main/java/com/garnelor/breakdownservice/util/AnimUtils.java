/*
 * Moves a Google Map camera, with animation, to a coordinate at a given zoom.
 */
package com.garnelor.breakdownservice.util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class AnimUtils {

    public static void animateToLocation(GoogleMap map, double lat, double lng, double zoom) {
        // Padding is cleared first so the target lands in the centre of the whole map view and not
        // of an inset area.
        map.setPadding(0, 0, 0, 0);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), (float) zoom));
    }

}
