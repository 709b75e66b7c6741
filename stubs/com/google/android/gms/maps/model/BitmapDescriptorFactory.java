// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
