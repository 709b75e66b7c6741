// Stand-in for com.google.android.libraries.places.api.Places of the Places SDK (a Google server), which is not served here.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Places answered from places.tsv beside this class (id, name, address, latitude, longitude,
 * country; tab-separated, '#' starts a comment line) instead of Google's server.
 */
public final class Places {
    private static final int MAX_PREDICTIONS = 5;
    private static List<Entry> entries;

    /**
     * Both arguments are ignored, and createClient works without this call, whereas the SDK's
     * createClient throws IllegalStateException until Places is initialized.
     */
    public static void initialize(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new DataFileClient(entries());
    }

    private static synchronized List<Entry> entries() {
        if (entries == null) {
            List<Entry> list = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("places.tsv");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] cells = line.split("\t");
                    list.add(new Entry(cells[0], cells[1], cells[2],
                            new LatLng(Double.parseDouble(cells[3]), Double.parseDouble(cells[4])), cells[5]));
                }
            } catch (IOException e) {
                throw new IllegalStateException("places.tsv unreadable", e);
            }
            entries = Collections.unmodifiableList(list);
        }
        return entries;
    }

    private static final class Entry {
        final String id, name, address, country;
        final LatLng latLng;

        Entry(String id, String name, String address, LatLng latLng, String country) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
            this.country = country;
        }
    }

    private static final class DataFileClient implements PlacesClient {
        private final List<Entry> entries;

        DataFileClient(List<Entry> entries) {
            this.entries = entries;
        }

        /**
         * Places whose name or address holds every word of the query (ignoring case), in the
         * asked countries; those inside a rectangular bias come first.
         */
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) {
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(Collections.<AutocompletePrediction>emptyList()));
            }
            String[] words = query.split("\\s+");
            LocationBias bias = request.getLocationBias();
            LatLngBounds biasBounds = bias instanceof RectangularBounds
                    ? new LatLngBounds(((RectangularBounds) bias).getSouthwest(), ((RectangularBounds) bias).getNortheast())
                    : null;
            List<Entry> inside = new ArrayList<>();
            List<Entry> outside = new ArrayList<>();
            for (Entry entry : entries) {
                if (!request.getCountries().isEmpty() && !request.getCountries().contains(entry.country)) {
                    continue;
                }
                String text = (entry.name + " " + entry.address).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) {
                    matches &= text.contains(word);
                }
                if (matches) {
                    (biasBounds == null || biasBounds.contains(entry.latLng) ? inside : outside).add(entry);
                }
            }
            inside.addAll(outside);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Entry entry : inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size()))) {
                predictions.add(AutocompletePrediction.builder(entry.id)
                        .setPrimaryText(entry.name)
                        .setSecondaryText(entry.address)
                        .setFullText(entry.name + ", " + entry.address)
                        .build());
            }
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
        }

        /** The place with the given id, holding its location when that is asked for; an unknown id fails. */
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            for (Entry entry : entries) {
                // Only LAT_LNG is filled; a requested ID or NAME is left out of the place, whereas
                // the SDK fills each requested field it has.
                if (entry.id.equals(request.getPlaceId())) {
                    List<Place.Field> fields = request.getPlaceFields();
                    Place place = Place.builder()
                            .setLatLng(fields.contains(Place.Field.LAT_LNG) ? entry.latLng : null)
                            .build();
                    return Tasks.forResult(FetchPlaceResponse.newInstance(place));
                }
            }
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + request.getPlaceId())));
        }
    }
}
