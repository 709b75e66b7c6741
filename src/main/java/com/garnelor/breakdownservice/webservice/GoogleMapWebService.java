/*
 * Declares Google Maps geocoding and directions requests, plus the small classes their JSON
 * replies are parsed into. The field names are kept identical to the JSON keys so that each key
 * lands in the matching field.
 */
package com.garnelor.breakdownservice.webservice;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleMapWebService {
    /**
     * latlng is a single string in the form "lat,lng"; the caller joins the two coordinates.
     */
    @GET("/geocode/json")
    void getAddress(@Query("latlng") String latlng,
                    @Query("key") String apiKey,
                    Callback<AddressResponse> callback);

    @GET("/directions/json")
    void getDirection(@Query("origin") String origin,
                      @Query("destination") String destination,
                      @Query("key") String apiKey,
                      Callback<DirectionResponse> callback);

    class AddressResponse {
        public List<Components> results;
    }

    class Components {
        public String formatted_address;
    }

    class DirectionResponse {
        public String status;
        public List<Route> routes;
    }

    class Route {
        public List<Leg> legs;
        public Polyline overview_polyline;
    }

    class Leg {
        public List<Step> steps;
        /**
         * Each TextValue pairs display text with a number. duration_in_traffic stays null when the
         * reply lacks that key.
         */
        public TextValue distance, duration, duration_in_traffic;
    }

    class Step {
        public Polyline polyline;
    }

    class TextValue {
        public String text;
        public int value;
    }

    class Polyline {
        /**
         * points holds the encoded polyline string as received; nothing here decodes it.
         */
        public String points;
    }
}
