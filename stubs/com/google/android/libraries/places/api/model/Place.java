// Stand-in for com.google.android.libraries.places.api.model.Place of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A place; a field that was not asked for is null. */
public final class Place {
    public enum Field {
        ID, NAME, LAT_LNG
    }

    private final LatLng latLng;

    private Place(Builder builder) {
        latLng = builder.latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public static final class Builder {
        private LatLng latLng;

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
