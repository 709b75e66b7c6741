// Stand-in for com.google.android.libraries.places.api.net.FetchPlaceRequest of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FetchPlaceRequest {
    private final String placeId;
    private final List<Place.Field> placeFields;

    private FetchPlaceRequest(Builder builder) {
        placeId = builder.placeId;
        placeFields = Collections.unmodifiableList(new ArrayList<>(builder.placeFields));
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId, placeFields);
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }

    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> placeFields;

        private Builder(String placeId, List<Place.Field> placeFields) {
            this.placeId = placeId;
            this.placeFields = placeFields;
        }

        /**
         * The token is dropped here, while the SDK's request keeps it for getSessionToken.
         */
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            return this;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(this);
        }
    }
}
