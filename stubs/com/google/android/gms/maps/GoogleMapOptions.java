// Stand-in for com.google.android.gms.maps.GoogleMapOptions of the Google Maps SDK (play-services-maps), which is not served here.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** The start camera of a map fragment, carried in its arguments. */
public final class GoogleMapOptions implements Parcelable {
    private CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    /**
     * The flag is dropped here; the library keeps it and shows or hides the map's zoom buttons by
     * it.
     */
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the camera is written to the parcel here, unlike the library's options, which carry
        // their other settings too.
        out.writeInt(camera != null ? 1 : 0);
        if (camera != null) {
            out.writeDouble(camera.target.latitude);
            out.writeDouble(camera.target.longitude);
            out.writeFloat(camera.zoom);
            out.writeFloat(camera.tilt);
            out.writeFloat(camera.bearing);
        }
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            if (in.readInt() == 1) {
                LatLng target = new LatLng(in.readDouble(), in.readDouble());
                options.camera = new CameraPosition(target, in.readFloat(), in.readFloat(), in.readFloat());
            }
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
