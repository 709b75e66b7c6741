// Stand-in for the Freshchat SDK (not served here): keeps the config, the user, its properties, tracked
// events, the push token and the conversations shown in memory; the unread count is one a run or test
// sets. identifyUser without a restore id makes one and broadcasts it locally, as the SDK does.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Freshchat {
    public static final String FRESHCHAT_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";

    private static Freshchat instance;
    private static FreshchatImageLoader imageLoader;
    private static final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());
    private static volatile int conversationsShown;
    private static volatile int unreadCount;

    private Context context;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String pushRegistrationToken;

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public static void setImageLoader(FreshchatImageLoader loader) {
        imageLoader = loader;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        checkInitialized();
        this.user = user;
    }

    public void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        checkInitialized();
        userProperties.putAll(properties);
    }

    public void identifyUser(String externalId, String restoreId) throws MethodNotAllowedException {
        checkInitialized();
        user.externalId = externalId;
        if (restoreId == null || restoreId.isEmpty()) {
            user.restoreId = UUID.randomUUID().toString();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FRESHCHAT_USER_RESTORE_ID_GENERATED));
        } else {
            user.restoreId = restoreId;
        }
    }

    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        freshchat.user = new FreshchatUser();
        freshchat.userProperties.clear();
    }

    public static void showConversations(Context context) {
        conversationsShown++;
    }

    public static void trackEvent(Context context, String eventName, Map<String, ?> properties) {
        trackedEvents.add(eventName);
    }

    public void setPushRegistrationToken(String token) {
        pushRegistrationToken = token;
    }

    public void getUnreadCountAsync(final UnreadCountCallback callback) {
        final int count = unreadCount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, count);
            }
        });
    }

    private void checkInitialized() throws MethodNotAllowedException {
        if (config == null) {
            throw new MethodNotAllowedException("Freshchat is not initialized: call init first");
        }
    }

    /** Stand-in only: the config handed to init, or null. */
    public FreshchatConfig getConfig() {
        return config;
    }

    /** Stand-in only: the user properties set so far. */
    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    /** Stand-in only: the push token handed to setPushRegistrationToken, or null. */
    public String getPushRegistrationToken() {
        return pushRegistrationToken;
    }

    /** Stand-in only: the image loader handed to setImageLoader, or null. */
    public static FreshchatImageLoader getImageLoader() {
        return imageLoader;
    }

    /** Stand-in only: the names of the events tracked so far, in order. */
    public static List<String> getTrackedEvents() {
        return trackedEvents;
    }

    /** Stand-in only: how many times showConversations ran. */
    public static int getConversationsShown() {
        return conversationsShown;
    }

    /** Stand-in only: the unread count that getUnreadCountAsync answers. */
    public static void setUnreadCount(int count) {
        unreadCount = count;
    }
}
