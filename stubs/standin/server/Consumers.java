// Stand-in for the maker's api server (base /v7/api: consumers, their cars, sign-in codes, the slideshow) and for the referral part of its jobs server (base /v3/api): kept in memory.
package standin.server;

import static standin.server.StubServer.blank;
import static standin.server.StubServer.data;
import static standin.server.StubServer.map;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.result;
import static standin.server.StubServer.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Consumers {

    private static final String API = "/v7/api";
    private static final String JOBS = "/v3/api/jobrequest";

    static class Car {
        String VehicleId, Brand, Model, Year;
    }

    static class Consumer {
        int UserId;
        String UserName = "", CountryCode, PhoneNumber, Email = "", FreshchatRestoreID = "", gcmregid, deviceId;
        boolean PhoneVerified;
        String inviteCode, usedInviteCode = "";
        Integer referredBy;
        Date registered, lastActive;
        List<Car> cars = new ArrayList<>();
        Set<Integer> claimedRewards = new HashSet<>();
    }

    final Map<Integer, Consumer> byId = new LinkedHashMap<>();
    private final Map<String, Object[]> authCodes = new HashMap<>();
    private final JsonObject referral = data("referral.json");
    private final JsonObject bypass = data("phone_verification.json");
    private final JsonObject slides = data("slideshow.json");
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    void routes(StubServer s) {
        s.route("POST", API + "/Consumer/IsBypassPhoneNumberVerification", this::isBypass);
        s.route("POST", API + "/auth/VerifyAuth", this::verifyAuth);
        s.route("POST", API + "/Consumer/ConsumerRegister", this::register);
        s.route("POST", API + "/Consumer/UpdateLastActiveTime", this::activeTime);
        s.route("POST", API + "/Consumer/PhoneNumberValidate", this::validatePhone);
        s.route("POST", API + "/Consumer/updateConsumerInfoAndVehicles", req -> saveCars(req, true));
        s.route("POST", API + "/Vehicle/InsertUpdateVehicle", req -> saveCars(req, false));
        s.route("GET", API + "/Consumer/SelectConsumerInfoAndVehicles", this::consumerAndCars);
        s.route("GET", API + "/app/SelectSlideshow", this::slideshow);
        s.route("GET", JOBS + "/SelectReferralStampsAndReward", this::stampsAndRewards);
        s.route("GET", JOBS + "/SelectAvailableReferralReward", this::availableRewards);
        s.route("POST", "/stub/SendAuth", this::sendAuth);
        s.route("POST", "/stub/Consumer", this::stored);
    }

    /** The same number however it is written: country code and number as digits, leading zeros dropped. */
    static String key(String countryCode, String phoneNumber) {
        String cc = countryCode == null ? "" : countryCode.replaceAll("\\D", "");
        String number = phoneNumber == null ? "" : phoneNumber.replaceAll("\\D", "").replaceFirst("^0+", "");
        return cc + "-" + number;
    }

    Consumer find(String countryCode, String phoneNumber) {
        String key = key(countryCode, phoneNumber);
        for (Consumer c : byId.values()) {
            if (key(c.CountryCode, c.PhoneNumber).equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** The consumer a UserInfo names: by UserId when it has one, else by phone number. */
    Consumer find(JsonObject userInfo) {
        if (userInfo == null) {
            return null;
        }
        JsonElement id = userInfo.get("UserId");
        if (id != null && id.getAsInt() > 0) {
            return byId.get(id.getAsInt());
        }
        return find(text(userInfo, "CountryCode"), text(userInfo, "PhoneNumber"));
    }

    private Map<String, Object> userInfo(Consumer c) {
        return map("UserId", c.UserId, "UserName", c.UserName, "CountryCode", c.CountryCode,
                "PhoneNumber", c.PhoneNumber, "Email", c.Email, "IsRightAfterRegistration", false,
                "PhoneVerified", c.PhoneVerified, "ReferralCode", c.usedInviteCode,
                "FreshchatRestoreID", c.FreshchatRestoreID);
    }

    private Object isBypass(StubServer.Req req) {
        String key = key(req.s("CountryCode"), req.s("PhoneNumber"));
        for (JsonElement e : bypass.getAsJsonArray("bypass")) {
            JsonObject entry = e.getAsJsonObject();
            if (key(text(entry, "CountryCode"), text(entry, "PhoneNumber")).equals(key)) {
                return result(200, "This number signs up without an SMS code");
            }
        }
        return result(404, "Verify this number by SMS");
    }

    /** Test hook: issues the code of a sign-in link (shape of model/SendAuthInput); the code works once, for 30 minutes. */
    private Object sendAuth(StubServer.Req req) {
        if (blank(req.s("CountryCode")) || blank(req.s("PhoneNumber"))) {
            return result(400, "CountryCode and PhoneNumber are required");
        }
        String code = Long.toString(Math.abs(random.nextLong()), 36).toUpperCase(Locale.ENGLISH);
        authCodes.put(code, new Object[]{req.body, System.currentTimeMillis() + 30 * 60 * 1000L});
        Map<String, Object> reply = ok();
        reply.put("AuthCode", code);
        return reply;
    }

    /** Test hook: what the server holds of the consumer {CountryCode, PhoneNumber}: push token, device and last active time. */
    private Object stored(StubServer.Req req) {
        Consumer c = find(req.s("CountryCode"), req.s("PhoneNumber"));
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        Map<String, Object> reply = ok();
        reply.put("UserId", c.UserId);
        reply.put("gcmregid", c.gcmregid);
        reply.put("deviceId", c.deviceId);
        reply.put("lastActive", c.lastActive);
        return reply;
    }

    private Object verifyAuth(StubServer.Req req) {
        Object[] issued = authCodes.remove(String.valueOf(req.s("AuthCode")).trim().toUpperCase(Locale.ENGLISH));
        if (issued == null || (Long) issued[1] < System.currentTimeMillis()) {
            return result(404, "Unknown or used code");
        }
        JsonObject input = (JsonObject) issued[0];
        Map<String, Object> reply = ok();
        reply.put("Item", map("UserName", text(input, "UserName"), "CountryCode", text(input, "CountryCode"),
                "PhoneNumber", text(input, "PhoneNumber"), "Email", text(input, "Email")));
        return reply;
    }

    /** 200 with the new UserID, 201 with the known one (the token and details are updated). */
    private Object register(StubServer.Req req) {
        String countryCode = req.s("CountryCode"), phoneNumber = req.s("PhoneNumber");
        if (blank(countryCode) || blank(phoneNumber)) {
            return result(400, "CountryCode and PhoneNumber are required");
        }
        Consumer c = find(countryCode, phoneNumber);
        boolean known = c != null;
        if (!known) {
            c = new Consumer();
            c.UserId = nextId++;
            c.CountryCode = countryCode;
            c.PhoneNumber = phoneNumber;
            c.registered = new Date();
            Consumer referrer = byInviteCode(req.s("ReferralCode"));
            if (referrer != null) {
                c.referredBy = referrer.UserId;
                c.usedInviteCode = referrer.inviteCode;
            }
            byId.put(c.UserId, c);
        }
        c.UserName = blank(req.s("UserName")) ? c.UserName : req.s("UserName");
        c.Email = blank(req.s("Email")) ? c.Email : req.s("Email");
        c.PhoneVerified |= req.body.has("PhoneVerified") && req.body.get("PhoneVerified").getAsBoolean();
        c.gcmregid = req.s("gcmregid");
        c.deviceId = req.s("deviceId");
        c.FreshchatRestoreID = blank(req.s("FreshchatRestoreID")) ? c.FreshchatRestoreID : req.s("FreshchatRestoreID");
        if (c.inviteCode == null) {
            String letters = c.UserName.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z]", "");
            c.inviteCode = (letters.isEmpty() ? "FRIEND" : letters.substring(0, Math.min(5, letters.length()))) + c.UserId;
        }
        Map<String, Object> reply = result(known ? 201 : 200, known ? "Welcome back" : "Registered");
        reply.put("Item", c.UserId);
        return reply;
    }

    private Consumer byInviteCode(String code) {
        for (Consumer c : byId.values()) {
            if (c.inviteCode != null && c.inviteCode.equalsIgnoreCase(blank(code) ? "" : code.trim())) {
                return c;
            }
        }
        return null;
    }

    private Object activeTime(StubServer.Req req) {
        Consumer c = find(req.body);
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        c.lastActive = new Date();
        return ok();
    }

    /** Accepts a number of 7 to 11 digits and keeps it without its leading zeros. */
    private Object validatePhone(StubServer.Req req) {
        Consumer c = find(req.body);
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        String digits = String.valueOf(req.s("PhoneNumber")).replaceAll("\\D", "").replaceFirst("^0+", "");
        if (digits.length() < 7 || digits.length() > 11) {
            return result(400, "Not a phone number");
        }
        c.PhoneNumber = digits;
        return ok();
    }

    /** Keeps the whole car list sent (plates unique), and with the profile also the name and email. */
    private Object saveCars(StubServer.Req req, boolean profile) {
        JsonObject info = req.body.getAsJsonObject("ConsumerInfo");
        Consumer c = find(info);
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        List<Car> cars = new ArrayList<>();
        Set<String> plates = new HashSet<>();
        if (req.body.has("VehicleList") && req.body.get("VehicleList").isJsonArray()) {
            for (JsonElement e : req.body.getAsJsonArray("VehicleList")) {
                Car car = StubServer.GSON.fromJson(e, Car.class);
                if (blank(car.VehicleId) || blank(car.Brand) || blank(car.Model)) {
                    return result(400, "Each car needs a plate, make and model");
                }
                if (!plates.add(car.VehicleId.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH))) {
                    return result(400, "Plate " + car.VehicleId + " is listed twice");
                }
                cars.add(car);
            }
        }
        if (profile) {
            c.UserName = blank(text(info, "UserName")) ? c.UserName : text(info, "UserName");
            c.Email = blank(text(info, "Email")) ? c.Email : text(info, "Email");
        }
        c.cars = cars;
        return ok();
    }

    private Object consumerAndCars(StubServer.Req req) {
        Consumer c = find(req.q("CountryCode"), req.q("PhoneNumber"));
        if (c == null) {
            Map<String, Object> reply = result(404, "Unknown consumer");
            reply.put("VehicleList", new ArrayList<>());
            return reply;
        }
        Map<String, Object> reply = ok();
        reply.put("ConsumerInfo", userInfo(c));
        reply.put("VehicleList", c.cars);
        return reply;
    }

    private Object slideshow(StubServer.Req req) {
        int width = req.qi("size") > 0 ? req.qi("size") : 720;
        List<Object> list = new ArrayList<>();
        for (JsonElement e : slides.getAsJsonArray("slides")) {
            JsonObject slide = e.getAsJsonObject();
            if (slide.get("screen").getAsString().equalsIgnoreCase(String.valueOf(req.q("screen")))) {
                list.add(map("Description", text(slide, "Description"),
                        "Image", StubServer.imageUrl(req, text(slide, "image")) + "?w=" + width,
                        "ClickActionId", slide.get("ClickActionId").getAsInt(), "LinkURL", text(slide, "LinkURL")));
            }
        }
        Map<String, Object> reply = list.isEmpty() ? result(404, "No slides for " + req.q("screen")) : ok();
        reply.put("List", list);
        return reply;
    }

    /**
     * The consumer's stamps (one for signing up with an invite code, one for each friend who signed
     * up with theirs, up to stampsForBonus) and the vouchers they earned.
     */
    Map<String, Object> rewards(Consumer c) {
        List<Date> stamps = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        int referrals = 0;
        if (c.referredBy != null) {
            stamps.add(c.registered);
            kinds.add("SIGNED_UP");
        }
        for (Consumer friend : byId.values()) {
            if (friend.referredBy != null && friend.referredBy == c.UserId) {
                referrals++;
                stamps.add(friend.registered);
                kinds.add("REFERRAL");
            }
        }
        int forBonus = referral.get("stampsForBonus").getAsInt();
        List<Object> vouchers = new ArrayList<>();
        if (!stamps.isEmpty()) {
            vouchers.add(voucher(c, 1, "FIRST_STAMP", kinds.get(0), stamps.get(0)));
        }
        if (stamps.size() >= forBonus) {
            vouchers.add(voucher(c, 2, "BONUS", kinds.get(forBonus - 1), stamps.get(forBonus - 1)));
        }
        return map("NoOfReferrals", referrals, "NoOfStamps", Math.min(stamps.size(), forBonus),
                "RewardList", vouchers, "ReferralCode", c.inviteCode);
    }

    private Map<String, Object> voucher(Consumer c, int n, String type, String referralType, Date earned) {
        JsonObject kind = referral.getAsJsonObject("vouchers").getAsJsonObject(type);
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(earned);
        expiry.add(Calendar.DAY_OF_MONTH, referral.get("validDays").getAsInt());
        int id = c.UserId * 10 + n;
        return map("RewardID", id, "RewardType", type, "Amount", kind.get("Amount").getAsInt(),
                "ExpiryDate", expiry.getTime(), "IsClaimed", c.claimedRewards.contains(id),
                "ReferralName", text(kind, "ReferralName"), "ReferralDesc", text(kind, "ReferralDesc"),
                "ReferralType", referralType);
    }

    private Object stampsAndRewards(StubServer.Req req) {
        Consumer c = find(req.q("CountryCode"), req.q("PhoneNumber"));
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        Map<String, Object> reply = ok();
        reply.put("Model", rewards(c));
        return reply;
    }

    /** The vouchers not yet claimed nor expired, and their sum. */
    @SuppressWarnings("unchecked")
    private Object availableRewards(StubServer.Req req) {
        Consumer c = find(req.q("CountryCode"), req.q("PhoneNumber"));
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        List<Integer> ids = new ArrayList<>();
        int deduct = 0;
        for (Object o : (List<Object>) rewards(c).get("RewardList")) {
            Map<String, Object> voucher = (Map<String, Object>) o;
            if (!(Boolean) voucher.get("IsClaimed") && ((Date) voucher.get("ExpiryDate")).after(new Date())) {
                ids.add((Integer) voucher.get("RewardID"));
                deduct += (Integer) voucher.get("Amount");
            }
        }
        if (ids.isEmpty()) {
            return result(404, "No voucher to use");
        }
        Map<String, Object> reply = ok();
        reply.put("Model", map("RewardIDList", ids, "RewardDeduct", deduct));
        return reply;
    }
}
