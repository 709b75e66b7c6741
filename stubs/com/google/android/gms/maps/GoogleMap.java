// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing: it keeps its markers, lines, camera, padding and listeners
 * in memory. Camera updates move the camera at once and then report the move (started, idle) on
 * the main looper; dragging its view pans the camera as a user gesture, a tap is a map click and
 * a long press a long click. Projection is Web Mercator with 256 dp tiles, ignoring tilt and
 * bearing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera;
    private final int[] padding = new int[4];
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean dragging;

    GoogleMap(View view, CameraPosition start) {
        this.view = view;
        this.camera = start != null ? start : new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    if (cameraMoveStartedListener != null) {
                        cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }
                double world = worldSize();
                camera = new CameraPosition(fromMercator(mercatorX(camera.target.longitude) + distanceX / world,
                        mercatorY(camera.target.latitude) + distanceY / world), camera.zoom, camera.tilt, camera.bearing);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(pointAt(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(pointAt(e.getX(), e.getY()));
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
                    dragging = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraIdleListener != null) {
                                cameraIdleListener.onCameraIdle();
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    private double worldSize() {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    /** The point under view pixel (x, y); the camera target is the centre of the padded view. */
    private LatLng pointAt(float x, float y) {
        double world = worldSize();
        double centerX = padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2.0;
        double centerY = padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2.0;
        return fromMercator(mercatorX(camera.target.longitude) + (x - centerX) / world,
                mercatorY(camera.target.latitude) + (y - centerY) / world);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        removeRemoved();
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        removeRemoved();
        polylines.add(polyline);
        return polyline;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Moves like moveCamera: the stand-in does not animate. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        markers.clear();
        polylines.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the library turns 3D buildings on or off.
     */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Always true here, whatever the argument, and nothing changes; the library reports whether
     * indoor maps could be switched.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /**
     * The adapter is dropped here, whereas the library uses it to draw a marker's info window.
     */
    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /**
     * Ignored here; the library switches the kind of tiles it draws.
     */
    public final void setMapType(int type) {
    }

    /**
     * Ignored here, with no permission check; the library shows the my-location layer and throws
     * SecurityException when location permission is missing.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * The listener is dropped: taps here never reach markers, whereas the library calls it when a
     * marker is tapped.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** The callback runs once, on the main looper, when the map's view has a size. */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // The library calls this only once the map has finished rendering, after all needed tiles
        // are fetched and labelled, not merely once the view has a size.
        mapLoadedCallback = callback;
        if (callback == null) {
            return;
        }
        final Runnable fire = new Runnable() {
            @Override
            public void run() {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        };
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            handler.post(fire);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() > 0 && v.getHeight() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        handler.post(fire);
                    }
                }
            });
        }
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    private void removeRemoved() {
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).isRemoved()) markers.remove(i);
        }
        for (int i = polylines.size() - 1; i >= 0; i--) {
            if (polylines.get(i).isRemoved()) polylines.remove(i);
        }
    }

    /** Stand-in only: the markers on the map now. */
    public final List<Marker> getMarkers() {
        removeRemoved();
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the lines on the map now. */
    public final List<Polyline> getPolylines() {
        removeRemoved();
        return new ArrayList<>(polylines);
    }
}
