// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final List<String> countries;
    private final LocationBias locationBias;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        countries = Collections.unmodifiableList(new ArrayList<>(builder.countries));
        locationBias = builder.locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public List<String> getCountries() {
        return countries;
    }

    public LocationBias getLocationBias() {
        return locationBias;
    }

    public static final class Builder {
        private String query;
        private final List<String> countries = new ArrayList<>();
        private LocationBias locationBias;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setCountry(String country) {
            countries.clear();
            if (country != null) {
                countries.add(country);
            }
            return this;
        }

        public Builder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        /**
         * The token is dropped here, while the SDK's request keeps it for getSessionToken, so
         * autocomplete calls and the later fetch are not tied into one session.
         */
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
