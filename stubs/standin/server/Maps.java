// Stand-in for Google's geocode and directions web services (under /maps/api): reverse geocoding to the nearest known place, and straight routes with encoded polylines, distance and duration at an assumed speed.
package standin.server;

import static standin.server.StubServer.data;
import static standin.server.StubServer.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Maps {

    private final JsonObject places = data("places.json");
    final JsonObject pricing = data("pricing.json");

    void routes(StubServer s) {
        s.route("GET", "/maps/api/geocode/json", this::geocode);
        s.route("GET", "/maps/api/directions/json", this::directions);
    }

    /**
     * Unlike Google's reverse geocoding, which requires an API key and gives each result address
     * components, a place ID and types, this stub reads only latlng, checks no key, and returns
     * just formatted_address and geometry.location for known places within maxKm, nearest first.
     */
    private Object geocode(StubServer.Req req) {
        double[] at = latLng(req.q("latlng"));
        List<Object> results = new ArrayList<>();
        if (at == null) {
            return map("results", results, "status", "INVALID_REQUEST");
        }
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : places.getAsJsonArray("places")) {
            if (km(at, point(e.getAsJsonObject())) <= places.get("maxKm").getAsDouble()) {
                near.add(e.getAsJsonObject());
            }
        }
        near.sort(Comparator.comparingDouble(p -> km(at, point(p))));
        for (JsonObject place : near) {
            results.add(map("formatted_address", place.get("address").getAsString(),
                    "geometry", map("location", latLngMap(point(place)))));
        }
        return map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** A straight route cut into steps of about a kilometre. */
    private Object directions(StubServer.Req req) {
        double[] from = latLng(req.q("origin")), to = latLng(req.q("destination"));
        if (from == null || to == null) {
            return map("routes", new ArrayList<>(), "status", "INVALID_REQUEST");
        }
        double km = km(from, to);
        int n = Math.max(1, Math.min(50, (int) Math.ceil(km)));
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            points.add(new double[]{from[0] + (to[0] - from[0]) * i / n, from[1] + (to[1] - from[1]) * i / n});
        }
        List<Object> steps = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double stepKm = km / n;
            steps.add(map("distance", distance(stepKm), "duration", duration(seconds(stepKm)),
                    "start_location", latLngMap(points.get(i)), "end_location", latLngMap(points.get(i + 1)),
                    "polyline", map("points", encode(points.subList(i, i + 2))), "travel_mode", "DRIVING"));
        }
        // Google returns duration_in_traffic only when a departure time is given; this stub always
        // adds it, scaling the plain duration by trafficFactor, and it ignores the mode parameter,
        // always reporting DRIVING.
        Map<String, Object> leg = map("distance", distance(km), "duration", duration(seconds(km)),
                "duration_in_traffic", duration((int) Math.round(seconds(km) * pricing.get("trafficFactor").getAsDouble())),
                "start_location", latLngMap(from), "end_location", latLngMap(to), "steps", steps);
        List<Object> routes = new ArrayList<>();
        routes.add(map("summary", "Straight route", "legs", List.of(leg), "overview_polyline", map("points", encode(points))));
        return map("routes", routes, "status", "OK");
    }

    /** Driving time at the assumed speed. */
    int seconds(double km) {
        return (int) Math.round(km / pricing.get("speedKmh").getAsDouble() * 3600);
    }

    private static Map<String, Object> distance(double km) {
        int metres = (int) Math.round(km * 1000);
        return map("text", metres < 1000 ? metres + " m" : String.format(Locale.ENGLISH, "%.1f km", km), "value", metres);
    }

    private static Map<String, Object> duration(int seconds) {
        return map("text", durationText(seconds), "value", seconds);
    }

    /** As Google writes it: "1 min", "25 mins", "1 hour 5 mins". */
    static String durationText(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        String mins = minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        if (minutes < 60) {
            return mins;
        }
        int hours = minutes / 60;
        return hours + (hours == 1 ? " hour" : " hours") + (minutes % 60 == 0 ? "" : " " + mins);
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
    }

    /** The point stepKm from "from" toward "to", or "to" when it is nearer. */
    static double[] toward(double[] from, double[] to, double stepKm) {
        double km = km(from, to);
        if (km <= stepKm) {
            return to.clone();
        }
        double f = stepKm / km;
        return new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
    }

    /** Google's encoded polyline algorithm. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** "lat,lng" as the web services take it, or null. */
    static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double[] point(JsonObject place) {
        return new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
    }

    private static Map<String, Object> latLngMap(double[] p) {
        return map("lat", p[0], "lng", p[1]);
    }

    /** Whether a point lies in the service area of pricing.json. */
    boolean inServiceArea(double lat, double lng) {
        JsonObject area = pricing.getAsJsonObject("serviceArea");
        return lat >= area.get("minLat").getAsDouble() && lat <= area.get("maxLat").getAsDouble()
                && lng >= area.get("minLng").getAsDouble() && lng <= area.get("maxLng").getAsDouble();
    }
}
