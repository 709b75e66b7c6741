/*
 * Keeps the user's session as one process-wide instance and stores it as a single JSON string
 * under the "userSession" key of the default shared preferences. load parses that string with Gson
 * into sInstance, save writes the current sInstance back, and unregister clears both the instance
 * and the stored key. Vehicles are held twice, as an ordered list and as a map keyed by vehicle
 * id, and the two must stay in step. Edit-mode copies let vehicle changes be staged, then
 * confirmed into the live collections or dropped. Instance methods read and write sInstance rather
 * than this, so getInstance, register or load must have created a session first.
 */
package com.garnelor.breakdownservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UserSession {

    /**
     * The shared session; null until getInstance, register or a successful load sets it, and reset
     * to null by unregister.
     */
    private static UserSession sInstance = null;

    // Transient fields are excluded from Gson serialization
    // We can control what needs to be saved this way

    private transient ArrayList<Vehicle> mVehicleListOnEditMode;
    /**
     * Staged copies used during editing; both are null when no edit is in progress and are never
     * written to the stored JSON.
     */
    private transient HashMap<String, Vehicle> mVehicleMapOnEditMode;

    /**
     * Newest vehicle first, because additions go to index 0; the map below holds the same Vehicle
     * objects keyed by id for lookups.
     */
    private ArrayList<Vehicle> mVehicleList = new ArrayList<>();
    private HashMap<String, Vehicle> mVehicleMap = new HashMap<>();
    private int mCurrentUserState = 0;
    private int mPreviousUserState = 0;
    /**
     * -1 stands for no current job until setCurrentJobId stores one.
     */
    private int mCurrentJobId = -1;
    private String mBreakdownService;
    private String mBreakdownType;
    private Date mScheduledTime;

    private UserInfo mUserInfo;
    private Location mBreakdownLocation;

    /**
     * Does not set sInstance, so a session built here is not shared until it is assigned through
     * the static methods.
     */
    public UserSession(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /**
     * Creates a session with empty UserInfo on the first call only; it does not read storage, so
     * load must run first if saved data should be restored.
     */
    public static UserSession getInstance() {
        if (sInstance == null)
            sInstance = new UserSession(new UserInfo());
        return sInstance;
    }

    /**
     * Gives false when no session exists, otherwise the verified flag of the stored user info.
     */
    public static Boolean isUserRegistered() {
        if (sInstance != null)
            return sInstance.mUserInfo.getPhoneVerified();
        else
            return false;
    }

    public static Boolean isUserSessionInitialized() {
        return sInstance != null;
    }

    /**
     * An empty stored string means nothing was saved. If Gson throws, sInstance is not reassigned
     * and keeps whatever value it had before.
     */
    public static UserSession load(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String rawSessionJson = sharedPrefs.getString("userSession", "");
        if (!rawSessionJson.isEmpty()) {
            try {
                sInstance = new Gson().fromJson(rawSessionJson, UserSession.class);
            } catch (RuntimeException e) {
                // Handle the rare case where the JSON is invalid and its parsing failed
            }
            // A parsed session with no user info is replaced by a fresh, empty one, which drops
            // any other parsed fields.
            if (sInstance != null) {
                if (sInstance.mUserInfo == null)
                    sInstance = new UserSession(new UserInfo());

                // Restore missing vehicle collections and persist them
                if (sInstance.mVehicleMap == null) {
                    sInstance.mVehicleMap = new HashMap<>();
                    sInstance.mVehicleList = new ArrayList<>();
                    save(context);
                }
            }
            return null;
        } else return null;
    }

    /**
     * Creates the session if needed and swaps in the given user info; nothing is persisted until
     * save is called.
     */
    public static UserSession register(UserInfo userInfo) {
        getInstance().mUserInfo = userInfo;

        return sInstance;
    }

    /**
     * With no session an empty string is written, which load treats as nothing saved. apply writes
     * to disk in the background, so the call returns before the write completes.
     */
    public static void save(Context context) {
        try {
            String sessionJson = "";
            if (sInstance != null)
                sessionJson = new Gson().toJson(sInstance);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editPrefs = sharedPrefs.edit();
            editPrefs.putString("userSession", sessionJson);
            editPrefs.apply();
        } catch (RuntimeException e) {
            // Handle the rare case where the serialization failed
        }
    }

    /**
     * Clearing sInstance first means later getInstance calls start a blank session instead of
     * reusing the old one.
     */
    public static void unregister(Context context) {
        sInstance = null;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPrefs = sharedPrefs.edit();
        editPrefs.remove("userSession");
        editPrefs.apply();
    }

    /**
     * Replaces an entry with the same id and moves it to the front. Example: list [A, B]; adding
     * B2 with B's id removes B, maps the id to B2 and gives [B2, A].
     */
    public void addVehicle(Vehicle vehicle) {
        String vehicleId = vehicle.getVehicleId();

        if (sInstance.mVehicleMap.containsKey(vehicleId)) {
            sInstance.mVehicleList.remove(sInstance.mVehicleMap.get(vehicleId));
        }

        sInstance.mVehicleMap.put(vehicle.getVehicleId(), vehicle);
        sInstance.mVehicleList.add(0, vehicle);
    }

    /**
     * Takes the edit-mode snapshot the first time it is needed; the clone is shallow, so both
     * lists share the same Vehicle objects. An id not present is ignored.
     */
    public void removeVehicleOnEditMode(String itemId) {
        if (sInstance.mVehicleListOnEditMode == null) {
            sInstance.mVehicleListOnEditMode = (ArrayList<Vehicle>) sInstance.mVehicleList.clone();
            sInstance.mVehicleMapOnEditMode = new HashMap<>();
            for (Vehicle vehicle : sInstance.mVehicleListOnEditMode) {
                sInstance.mVehicleMapOnEditMode.put(vehicle.getVehicleId(), vehicle);
            }
        }

        if (sInstance.mVehicleMapOnEditMode.containsKey(itemId)) {
            sInstance.mVehicleListOnEditMode.remove(sInstance.mVehicleMapOnEditMode.get(itemId));
            sInstance.mVehicleMapOnEditMode.remove(itemId);
        }
    }

    /**
     * Same replace-and-move-to-front rule as addVehicle, applied to the edit-mode copy.
     */
    public void addVehicleOnEditMode(Vehicle vehicle) {
        if (sInstance.mVehicleListOnEditMode == null) {
            sInstance.mVehicleListOnEditMode = (ArrayList<Vehicle>) sInstance.mVehicleList.clone();
            sInstance.mVehicleMapOnEditMode = new HashMap<>();
            for (Vehicle v1 : sInstance.mVehicleListOnEditMode) {
                sInstance.mVehicleMapOnEditMode.put(v1.getVehicleId(), v1);
            }
        }

        String vehicleId = vehicle.getVehicleId();
        if (sInstance.mVehicleMapOnEditMode.containsKey(vehicleId)) {
            sInstance.mVehicleListOnEditMode.remove(sInstance.mVehicleMapOnEditMode.get(vehicleId));
        }

        sInstance.mVehicleMapOnEditMode.put(vehicle.getVehicleId(), vehicle);
        sInstance.mVehicleListOnEditMode.add(0, vehicle);

    }

    /**
     * Always takes a fresh snapshot of the live vehicles, discarding any changes staged so far.
     */
    public void initEditModeVehicleList() {
        sInstance.mVehicleListOnEditMode = (ArrayList<Vehicle>) sInstance.mVehicleList.clone();
        sInstance.mVehicleMapOnEditMode = new HashMap<>();
        for (Vehicle v1 : sInstance.mVehicleListOnEditMode) {
            sInstance.mVehicleMapOnEditMode.put(v1.getVehicleId(), v1);
        }
    }

    public void clearEditModeVehicles() {
        sInstance.mVehicleListOnEditMode = null;
        sInstance.mVehicleMapOnEditMode = null;
    }

    /**
     * Replaces the live list and map with the staged copies. With no edit in progress both live
     * collections end up empty.
     */
    public void confirmEditModeVehicles() {
        sInstance.mVehicleList.clear();

        if (sInstance.mVehicleListOnEditMode != null) {
            sInstance.mVehicleList.addAll(sInstance.mVehicleListOnEditMode);
        } else {
            sInstance.mVehicleList.clear();
        }

        sInstance.mVehicleMap.clear();

        if (sInstance.mVehicleMapOnEditMode != null) {
            sInstance.mVehicleMap.putAll(sInstance.mVehicleMapOnEditMode);
        } else {
            sInstance.mVehicleMap.clear();
        }
        // Drops the staged copies so the next edit starts from a new snapshot of the live data.
        clearEditModeVehicles();
    }

    /**
     * Guards against a null map, which a session parsed from stored JSON can hold until load
     * restores it.
     */
    public boolean containsVehicle(String vehicleId) {
        return (sInstance.mVehicleMap != null && sInstance.mVehicleMap.containsKey(vehicleId));
    }

    public Location getBreakdownLocation() {
        return sInstance.mBreakdownLocation;
    }

    public String getBreakdownService() {
        return sInstance.mBreakdownService;
    }

    public String getBreakdownType() {
        return sInstance.mBreakdownType;
    }

    public String getCountryCode() {
        return sInstance.mUserInfo.getCountryCode();
    }

    public int getCurrentJobId() {
        return sInstance.mCurrentJobId;
    }

    public int getCurrentUserState() {
        return sInstance.mCurrentUserState;
    }

    /**
     * Null when no edit is in progress.
     */
    public ArrayList<Vehicle> getEditModeVehicleList() {
        return sInstance.mVehicleListOnEditMode;
    }

    public String getEmailAddress() {
        return sInstance.mUserInfo.getEmail();
    }

    public String getFreshchatRestoreID() {
        return sInstance.mUserInfo.getFreshchatRestoreID();
    }

    public String getName() {
        return sInstance.mUserInfo.getUserName();
    }

    public String getPhoneNo() {
        return sInstance.mUserInfo.getPhoneNumber();
    }

    public int getPreviousUserState() {
        return sInstance.mPreviousUserState;
    }

    public Date getScheduledTime() {
        return sInstance.mScheduledTime;
    }

    public UserInfo getUserInfo() {
        return sInstance.mUserInfo;
    }

    public int getUserID() {
        return sInstance.mUserInfo.getUserId();
    }

    /**
     * Returns the live list itself; changing it directly bypasses the map and lets the two
     * collections drift apart.
     */
    public ArrayList<Vehicle> getVehicleList() {
        return sInstance.mVehicleList;
    }

    public void removeAllVehicles() {
        sInstance.mVehicleMap.clear();
        sInstance.mVehicleList.clear();
    }

    // Store a copy holding only the latitude and longitude
    public void setBreakdownLocation(Location location) {
        if (location != null) {
            // The copy keeps only latitude and longitude, and its provider name is an empty
            // string; time, accuracy and other readings are not kept.
            Location locationCopy = new Location("");
            locationCopy.setLatitude(location.getLatitude());
            locationCopy.setLongitude(location.getLongitude());

            location = locationCopy;
        }

        sInstance.mBreakdownLocation = location;
    }

    public void setBreakdownService(String breakdownService) {
        sInstance.mBreakdownService = breakdownService;
    }

    public void setBreakdownType(String breakdownType) {
        sInstance.mBreakdownType = breakdownType;
    }

    public void setCurrentJobId(int jobId) {
        sInstance.mCurrentJobId = jobId;
    }

    public void setCurrentUserState(int userState) {
        sInstance.mCurrentUserState = userState;
    }

    public void setPreviousUserState(int userState) {
        sInstance.mPreviousUserState = userState;
    }

    public void setScheduledTime(Date scheduledTime) {
        sInstance.mScheduledTime = scheduledTime;
    }

    public void setUserInfo(UserInfo userInfo) {
        sInstance.mUserInfo = userInfo;
    }


    /**
     * True only when at least one vehicle is stored; a null list counts as none.
     */
    public boolean containsVehicle () {
        return sInstance.mVehicleList != null && sInstance.mVehicleList.size() > 0;
    }
}
