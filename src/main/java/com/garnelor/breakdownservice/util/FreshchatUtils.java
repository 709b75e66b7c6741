/*
 * Static wrappers over the Freshchat SDK for showing conversations, identifying or resetting the
 * user, and tracking events. updateUser pushes the name, an optional email and the phone, sets
 * custom properties, then identifies the user by country code plus mobile with a restore ID. The
 * tracking helpers build property maps and pass them to Freshchat.trackEvent.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreshchatUtils {

    public static void showConversations(Context context) {
        Freshchat.showConversations(context);
    }

    public static void updateUser(String countryCode, String mobile, String email, String name, String appName, String restoreID, Context context) {
        FreshchatUser user = Freshchat.getInstance(context).getUser();
        user.setFirstName(name);
        // Email is set only when non-null and non-empty; the name and phone are set every time.
        if (!(email == null) && !email.isEmpty())
            user.setEmail(email);
        // The country code gets a '+' prefix; e.g. countryCode "44" and mobile "7700" give the
        // phone ("+44", "7700").
        user.setPhone(String.format("+%s", countryCode), mobile);

        // A MethodNotAllowedException from any step is swallowed, so the steps after the failing
        // call are skipped silently.
        try {
            Freshchat.getInstance(context).setUser(user);
            Map<String, String> userMeta = new HashMap<>();
            // The mobile property joins both parts with a space, e.g. "+44 7700".
            userMeta.put("mobile", String.format("+%s %s", countryCode, mobile));
            userMeta.put("app_name", appName);
            Freshchat.getInstance(context).setUserProperties(userMeta);

            // With no restore ID passed in, the one the SDK already holds for the current user is
            // reused.
            if (restoreID == null)
                restoreID = Freshchat.getInstance(context).getUser().getRestoreId();

            // The external ID is the plain concatenation with no '+' or space, e.g. "447700".
            Freshchat.getInstance(context).identifyUser(countryCode + mobile, restoreID);

        } catch (MethodNotAllowedException e) {
        }
    }

    public static void resetUser(Context context) {
        Freshchat.resetUser(context);
    }

    /**
     * The action string serves both as the event name and as its Action property.
     */
    public static void trackAction(String action, Context context) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("Action", action);

        Freshchat.trackEvent(context, action, properties);
    }

    /**
     * Copies each key of props into a map. A JSONException stops the copying, and the event is
     * still sent with the keys copied so far.
     */
    public static void trackEventWithProperties(String event, JSONObject props, Context context) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            Iterator<String> keysIterator = props.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                Object value = props.get(key);
                map.put(key, value);
            }
        } catch (JSONException ignored) {
        }
        Freshchat.trackEvent(context, event, map);
    }

    /**
     * The button label is the event name, with Screen and Button as its properties.
     */
    public static void trackButtonEvent(String button, String screen, Context context) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("Screen", screen);
        properties.put("Button", button);

        Freshchat.trackEvent(context, button, properties);
    }

}
