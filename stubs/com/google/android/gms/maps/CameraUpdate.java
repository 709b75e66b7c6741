// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, for a map view of widthPx x heightPx pixels at the given
     * density. Fitting bounds needs a laid-out view larger than twice the padding.
     */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) {
            return new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        }
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
        }
        int width = widthPx - 2 * padding, height = heightPx - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
        }
        double lngFraction = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9) / 360.0;
        double latFraction = Math.max(GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude), 1e-9);
        double tile = 256 * density;
        double fit = Math.min(Math.log(width / (tile * lngFraction)), Math.log(height / (tile * latFraction))) / Math.log(2);
        LatLng center = GoogleMap.fromMercator(
                (GoogleMap.mercatorX(bounds.southwest.longitude) + GoogleMap.mercatorX(bounds.northeast.longitude)) / 2,
                (GoogleMap.mercatorY(bounds.southwest.latitude) + GoogleMap.mercatorY(bounds.northeast.latitude)) / 2);
        return new CameraPosition(center, clampZoom((float) fit), 0f, 0f);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
