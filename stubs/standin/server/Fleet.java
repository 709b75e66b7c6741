// Stand-in for the maker's fleet server (base /v3/api): car makes, models and years, batteries that fit a car, service prices, workshops by distance, petrol prices and branch operating hours, from the data files.
package standin.server;

import static standin.server.StubServer.blank;
import static standin.server.StubServer.data;
import static standin.server.StubServer.lang;
import static standin.server.StubServer.map;
import static standin.server.StubServer.money;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.result;
import static standin.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

class Fleet {

    private static final String BASE = "/v3/api";

    private final Maps maps;
    private final JsonObject cars = data("cars.json");
    private final JsonObject batteries = data("batteries.json");
    private final JsonObject workshops = data("workshops.json");
    private final JsonObject hours = data("operating_hours.json");
    private final JsonObject petrol = data("petrol_prices.json");

    Fleet(Maps maps) {
        this.maps = maps;
    }

    void routes(StubServer s) {
        s.route("GET", BASE + "/setting/SelectManufacturer", this::makes);
        s.route("GET", BASE + "/setting/SelectModel", this::models);
        s.route("GET", BASE + "/setting/SelectVehicleRegistrationYears", this::years);
        s.route("GET", BASE + "/setting/SelectBattery", this::batteries);
        s.route("GET", BASE + "/setting/SelectBreakdownServicePricing", this::price);
        s.route("GET", BASE + "/setting/SelectWorkshopWithLocation", this::workshops);
        s.route("GET", BASE + "/setting/SelectPetrolPrice", this::petrolPrices);
        s.route("GET", BASE + "/asset/selectbranchoperatinghours", this::operatingHours);
    }

    private static Map<String, Object> withList(Map<String, Object> reply, List<?> list) {
        reply.put("List", list);
        return reply;
    }

    /** The member whose name matches, ignoring case. */
    private static JsonElement member(JsonObject object, String name) {
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(String.valueOf(name).trim())) {
                return object.get(key);
            }
        }
        return null;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals("*") || e.getAsString().equalsIgnoreCase(String.valueOf(value).trim())) {
                return true;
            }
        }
        return false;
    }

    private Object makes(StubServer.Req req) {
        List<Object> list = new ArrayList<>();
        for (String make : new TreeSet<>(cars.getAsJsonObject("makes").keySet())) {
            list.add(map("ManufacturerTitle", make));
        }
        return withList(ok(), list);
    }

    private Object models(StubServer.Req req) {
        JsonElement models = member(cars.getAsJsonObject("makes"), req.q("manufacturer"));
        List<Object> list = new ArrayList<>();
        if (models == null) {
            return withList(result(404, "Unknown make " + req.q("manufacturer")), list);
        }
        for (JsonElement model : models.getAsJsonArray()) {
            list.add(map("ModelName", model.getAsString()));
        }
        return withList(ok(), list);
    }

    /** This year back to firstYear, newest first. */
    private Object years(StubServer.Req req) {
        List<Integer> list = new ArrayList<>();
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= cars.get("firstYear").getAsInt(); year--) {
            list.add(year);
        }
        return withList(ok(), list);
    }

    /** The batteries that fit the make and model, cheapest first; the cheapest is the default. */
    private Object batteries(StubServer.Req req) {
        List<JsonObject> fitting = new ArrayList<>();
        for (JsonElement e : batteries.getAsJsonArray("batteries")) {
            JsonElement models = member(e.getAsJsonObject().getAsJsonObject("Fits"), req.q("Manufacturer"));
            if (models != null && contains(models.getAsJsonArray(), req.q("model"))) {
                fitting.add(e.getAsJsonObject());
            }
        }
        fitting.sort(Comparator.comparingDouble(b -> b.get("Price").getAsDouble()));
        List<Object> list = new ArrayList<>();
        for (JsonObject b : fitting) {
            int id = b.get("BatteryID").getAsInt();
            double price = b.get("Price").getAsDouble();
            int months = b.get("InstalmentMonths").getAsInt();
            List<Object> specs = new ArrayList<>();
            for (String key : b.getAsJsonObject("Specs").keySet()) {
                specs.add(map("BatteryID", id, "SpecID", specs.size() + 1, "Key", key, "Value", text(b.getAsJsonObject("Specs"), key)));
            }
            list.add(map("BatteryID", id, "Brand", text(b, "Brand"), "Model", text(b, "Model"), "Price", money(price),
                    "Image", StubServer.imageUrl(req, "battery-" + id), "Description", text(b, "Description"),
                    "IsAvailable", true, "IsDefault", list.isEmpty(), "SpecList", specs,
                    "InstalmentPerMonth", months > 0 ? money(price / months) : ""));
        }
        return withList(ok(), list);
    }

    private JsonObject battery(String brand, String model) {
        for (JsonElement e : batteries.getAsJsonArray("batteries")) {
            JsonObject b = e.getAsJsonObject();
            if (text(b, "Brand").equalsIgnoreCase(String.valueOf(brand)) && text(b, "Model").equalsIgnoreCase(String.valueOf(model))) {
                return b;
            }
        }
        return null;
    }

    /**
     * The price of the service asked: the rule's base, plus the battery's price for a new battery,
     * plus the rate per km beyond the included distance for towing (great-circle distance from the
     * breakdown place to the tow place).
     */
    private Object price(StubServer.Req req) {
        double lat = req.qd("BreakdownLocationLat"), lng = req.qd("BreakdownLocationLong");
        if (!maps.inServiceArea(lat, lng)) {
            return result(400, "The breakdown place is outside the service area");
        }
        String service = String.valueOf(req.q("BreakdownService")).trim();
        JsonObject rule = null;
        for (JsonElement e : maps.pricing.getAsJsonArray("rules")) {
            if (contains(e.getAsJsonObject().getAsJsonArray("services"), service)) {
                rule = e.getAsJsonObject();
            }
        }
        if (rule == null) {
            return result(404, "No price for " + service);
        }
        String language = blank(req.q("Language")) ? "en" : req.q("Language");
        double price = rule.get("base").getAsDouble();
        Map<String, Object> reply = ok();
        if (rule.has("battery")) {
            JsonObject battery = battery(req.q("BatteryBrand"), req.q("BatteryModel"));
            if (battery == null) {
                return result(404, "No battery " + req.q("BatteryBrand") + " " + req.q("BatteryModel"));
            }
            price += battery.get("Price").getAsDouble();
        }
        if (rule.has("perKm")) {
            double towLat = req.qd("TowLocationLat"), towLng = req.qd("TowLocationLong");
            double km = towLat == 0 && towLng == 0 ? 0 : Maps.km(new double[]{lat, lng}, new double[]{towLat, towLng});
            price += Math.max(0, km - rule.get("includedKm").getAsDouble()) * rule.get("perKm").getAsDouble();
            reply.put("DistanceInKM", String.format(Locale.ENGLISH, "%.1f", km));
            reply.put("DurationText", Maps.durationText(maps.seconds(km)));
        }
        reply.put("Price", money(price));
        if (rule.has("discountPercent")) {
            reply.put("Discount", money(price * rule.get("discountPercent").getAsDouble() / 100));
            reply.put("DiscountType", lang(rule.getAsJsonObject("discountType"), language));
        }
        reply.put("PaymentRemarks", lang(rule.getAsJsonObject("remarks"), language));
        reply.put("ServiceDescription", lang(rule.getAsJsonObject("description"), language));
        return reply;
    }

    /** Workshops nearest first, PageSize a page; PageNumber counts from 0; 404 past the last page. */
    private Object workshops(StubServer.Req req) {
        double[] at = {req.qd("Latitude"), req.qd("Longitude")};
        int page = req.qi("PageNumber"), size = req.qi("PageSize") > 0 ? req.qi("PageSize") : 10;
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : workshops.getAsJsonArray("workshops")) {
            all.add(e.getAsJsonObject());
        }
        all.sort(Comparator.comparingDouble(w -> Maps.km(at, new double[]{w.get("Latitude").getAsDouble(), w.get("Longitude").getAsDouble()})));
        List<Object> list = new ArrayList<>();
        for (JsonObject w : all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size))) {
            double km = Maps.km(at, new double[]{w.get("Latitude").getAsDouble(), w.get("Longitude").getAsDouble()});
            List<Object> services = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (JsonElement service : w.getAsJsonArray("Services")) {
                names.add(service.getAsString());
                services.add(map("ServiceID", names.size(), "ServiceName", service.getAsString(), "BreakdownType", service.getAsString()));
            }
            list.add(map("WorkshopID", w.get("WorkshopID").getAsInt(), "WorkshopName", text(w, "WorkshopName"),
                    "Address", text(w, "Address"), "CountryCode", "MY", "ContactNumber", text(w, "ContactNumber"),
                    "OperatingHours", text(w, "OperatingHours"), "Latitude", w.get("Latitude").getAsDouble(),
                    "Longitude", w.get("Longitude").getAsDouble(), "IsRecommended", w.get("IsRecommended").getAsBoolean(),
                    "Available", true, "Website", "", "Description", String.join(", ", names),
                    "Logo", StubServer.imageUrl(req, "workshop-" + w.get("WorkshopID").getAsInt()),
                    "ServiceList", services, "Distance", String.format(Locale.ENGLISH, "%.1fkm", km)));
        }
        Map<String, Object> reply = list.isEmpty() ? result(404, "No more workshops") : ok();
        reply.put("PageNumber", page);
        reply.put("TotalCount", all.size());
        return withList(reply, list);
    }

    /** The prices of the latest week that has begun, with the change from the week before. */
    private Object petrolPrices(StubServer.Req req) {
        String today = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
        List<JsonObject> weeks = new ArrayList<>();
        for (JsonElement e : petrol.getAsJsonArray("weeks")) {
            if (text(e.getAsJsonObject(), "EffectiveDate").compareTo(today) <= 0) {
                weeks.add(e.getAsJsonObject());
            }
        }
        weeks.sort(Comparator.comparing(w -> text(w, "EffectiveDate")));
        JsonObject latest = weeks.isEmpty() ? null : weeks.get(weeks.size() - 1);
        JsonObject before = weeks.size() < 2 ? null : weeks.get(weeks.size() - 2);
        List<Object> list = new ArrayList<>();
        if (latest == null) {
            return withList(result(404, "No petrol prices"), list);
        }
        for (String fuel : latest.getAsJsonObject("prices").keySet()) {
            double price = latest.getAsJsonObject("prices").get(fuel).getAsDouble();
            double previous = before == null ? price : before.getAsJsonObject("prices").get(fuel).getAsDouble();
            list.add(map("EffectiveDate", text(latest, "EffectiveDate"), "Petrol", fuel, "Price", price,
                    "Difference", Math.round((price - previous) * 100) / 100.0));
        }
        Map<String, Object> reply = ok();
        reply.put("PageNumber", 0);
        reply.put("TotalCount", list.size());
        return withList(reply, list);
    }

    private Object operatingHours(StubServer.Req req) {
        JsonElement branch = hours.getAsJsonObject("branches").get(String.valueOf(req.qi("BranchID")));
        List<Object> list = new ArrayList<>();
        if (branch == null) {
            return withList(result(404, "Unknown branch " + req.q("BranchID")), list);
        }
        for (JsonElement e : branch.getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("BranchID", String.valueOf(req.qi("BranchID")));
            list.add(entry);
        }
        return withList(ok(), list);
    }
}
