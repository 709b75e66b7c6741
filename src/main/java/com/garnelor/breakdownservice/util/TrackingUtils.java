/*
 * Sends each app event to several analytics sinks at once: a Google Analytics tracker, a Facebook
 * AppEventsLogger, Firebase Analytics and FreshchatUtils. The constructor sets up the three SDK
 * objects, and collection for Google Analytics and Firebase follows MiscUtils.isAnalyticsAllowed.
 * Public methods prefix keys with SYS or USR for Google Analytics and Freshchat, while Facebook
 * and Firebase get the bare key, each cleaned by its own sanitizer. The context is held only
 * through a WeakReference, so it is not kept alive by this object.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnelor.breakdownservice.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingUtils {
    private final String systemPrefix = "SYS";
    private final String userPrefix = "USR";

    private Tracker tracker;
    private AppEventsLogger facebookLogger;
    private FirebaseAnalytics firebaseAnalytics;
    private WeakReference<Context> contextRef;

    /**
     * setAppOptOut takes the inverse of the enabled flag, so with analytics allowed the opt-out is
     * false; exception reporting and automatic activity tracking are switched on for the new
     * tracker.
     */
    public TrackingUtils(Context context) {
        contextRef = new WeakReference<>(context);

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.setAppOptOut(!isAnalyticsEnabled());
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }

        if (facebookLogger == null) {
            facebookLogger = AppEventsLogger.newLogger(context);
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(isAnalyticsEnabled());
    }

    /**
     * Joins prefix and key with one space, e.g. 'USR' and 'login' give 'USR login'; a result
     * longer than 32 characters is cut to its first 31.
     */
    private String buildLabel(String prefix, String key) {
        String label = String.format("%s %s", prefix, key);

        if (label.length() > 32) {
            label = label.substring(0, 31);
        }

        return label;
    }

    /**
     * Strips dots and commas, trims, then caps at 100 characters; case and inner spaces are kept,
     * e.g. 'Tyres, flat.' gives 'Tyres flat'.
     */
    private String sanitizeValue(String value) {
        value = value.replace(".", "").replace(",", "").trim();

        if (value.length() > 100) {
            value = value.substring(0, 100);
        }

        return value;
    }

    /**
     * Stricter cleaning for Firebase: dots, commas and hyphens are removed, spaces become
     * underscores, and the text is lower-cased before being cut to length. For example,
     * 'Jump-start, 12V.' gives 'jumpstart_12v'. Spaces are replaced before trim runs, so leading
     * or trailing spaces survive as underscores.
     */
    private String sanitizeKey(String key, int length) {
        key = key.replace(".", "").replace(",", "").replace(" ", "_").replace("-", "").trim().toLowerCase();

        if (key.length() > length) {
            key = key.substring(0, length);
        }

        return key;
    }

    private static boolean isAnalyticsEnabled() {
        return MiscUtils.isAnalyticsAllowed();
    }

    /**
     * Copies each JSON entry as a string into a Bundle for Facebook, cleaning both key and value
     * with sanitizeValue. Returns null when params is null or has no names, and an entry whose
     * lookup throws is printed and skipped.
     */
    private Bundle toBundle(JSONObject params) {
        Bundle fbBundle = null;
        if (params != null && params.names() != null) {
            fbBundle = new Bundle();

            for (int i = 0; i < params.names().length(); i++) {
                try {
                    String key = params.names().getString(i);
                    String value = params.getString(key);
                    if (key != null && value != null) {
                        fbBundle.putString(sanitizeValue(key), sanitizeValue(value));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return fbBundle;
    }

    /**
     * Same copy for Firebase, but through sanitizeKey, with keys capped at 40 characters and
     * values at 100, both lower-cased.
     */
    private Bundle toSanitizedBundle(JSONObject params) {
        Bundle fbBundle = null;
        if (params != null && params.names() != null) {
            fbBundle = new Bundle();

            for (int i = 0; i < params.names().length(); i++) {
                try {
                    String key = params.names().getString(i);
                    String value = params.getString(key);
                    if (key != null && value != null) {
                        fbBundle.putString(sanitizeKey(key, 40), sanitizeKey(value, 100));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return fbBundle;
    }

    /**
     * Google Analytics gets the already prefixed label as the action under the category 'Action',
     * and the same label goes to Freshchat.
     */
    private void trackActionEvent(String key) {
        tracker.send(new HitBuilders.EventBuilder().setAction(key).setCategory("Action").build());
        FreshchatUtils.trackAction(key, contextRef.get());
    }

    /**
     * Like trackActionEvent but with an empty label, and the JSON params go to Freshchat as event
     * properties.
     */
    private void trackActionEventWithData(String key, JSONObject params) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(key).setLabel("").build());
        FreshchatUtils.trackEventWithProperties(key, params, contextRef.get());
    }

    private void logFacebookEvent(String key) {
        facebookLogger.logEvent(sanitizeValue(key));
    }

    /**
     * Falls back to a plain event when toBundle gives null, that is, for null or empty params.
     */
    private void logFacebookEventWithParams(String key, JSONObject params) {
        Bundle fbBundle = toBundle(params);
        if (fbBundle != null) {
            facebookLogger.logEvent(sanitizeValue(key), fbBundle);
        } else {
            facebookLogger.logEvent(sanitizeValue(key));
        }
    }

    /**
     * Firebase is always called, and with a null Bundle when there are no params.
     */
    private void logFirebaseEvent(String key, JSONObject params) {
        Bundle fbBundle = toSanitizedBundle(params);
        firebaseAnalytics.logEvent(sanitizeKey(key, 40), fbBundle);
    }

    public void openSupportChat() {
        FreshchatUtils.showConversations(contextRef.get());
    }

    public void reset() {
        FreshchatUtils.resetUser(contextRef.get());
    }

    /**
     * Unlike the other track methods, the page becomes the Google Analytics category, and the
     * Facebook name is 'page_key' with no sanitizing, e.g. 'Home' and 'call' give 'Home_call'.
     */
    public void trackUserEvent(String page, String key) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(page).setAction(buildLabel(userPrefix, key)).build());
        FreshchatUtils.trackButtonEvent(buildLabel(userPrefix, key), page, contextRef.get());
        facebookLogger.logEvent(String.format("%s_%s", page, key));
    }

    /**
     * Without params only Google Analytics, Freshchat and Facebook are notified; Firebase is
     * reached only through the WithData variants.
     */
    public void trackSystemEvent(String key) {
        trackActionEvent(buildLabel(systemPrefix, key));
        logFacebookEvent(key);
    }

    public void trackSystemEventWithData(String key, JSONObject params) {
        trackActionEventWithData(buildLabel(systemPrefix, key), params);
        logFacebookEventWithParams(key, params);
        logFirebaseEvent(key, params);
    }

    public void updateSupportChatUser(String name, String email, String countryCode, String phoneNo, String restoreID) {
        // contextRef.get() is read twice, once for the app name string and once as the call's
        // context, and the arguments are passed in a different order from this method's
        // parameters.
        FreshchatUtils.updateUser(countryCode, phoneNo, email, name, contextRef.get().getString(R.string.app_name), restoreID, contextRef.get());
    }

    /**
     * Same fan-out as trackSystemEvent, but with the USR prefix.
     */
    public void trackUserAction(String key) {
        trackActionEvent(buildLabel(userPrefix, key));
        logFacebookEvent(key);
    }

    /**
     * Same fan-out as trackSystemEventWithData with the USR prefix; Facebook and Firebase receive
     * the unprefixed key.
     */
    public void trackUserEventWithData(String key, JSONObject params) {
        trackActionEventWithData(buildLabel(userPrefix, key), params);
        logFacebookEventWithParams(key, params);
        logFirebaseEvent(key, params);
    }
}
