// Stand-in for the Freshchat SDK (not served here): keeps the user's restore id and how often
// conversations were shown in memory; the unread count is one a run or test sets. identifyUser
// without a restore id makes one and broadcasts it locally, as the SDK does.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.Map;
import java.util.UUID;

public class Freshchat {
    public static final String FRESHCHAT_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";

    private static Freshchat instance;
    private static volatile int conversationsShown;
    private static volatile int unreadCount;

    private Context context;
    private FreshchatUser user = new FreshchatUser();

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void init(FreshchatConfig config) {
    }

    public static void setImageLoader(FreshchatImageLoader loader) {
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
    }

    public void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
    }

    public void identifyUser(String externalId, String restoreId) throws MethodNotAllowedException {
        if (restoreId == null || restoreId.isEmpty()) {
            user.restoreId = UUID.randomUUID().toString();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FRESHCHAT_USER_RESTORE_ID_GENERATED));
        } else {
            user.restoreId = restoreId;
        }
    }

    public static void resetUser(Context context) {
        getInstance(context).user = new FreshchatUser();
    }

    public static void showConversations(Context context) {
        conversationsShown++;
    }

    public static void trackEvent(Context context, String eventName, Map<String, ?> properties) {
    }

    public void setPushRegistrationToken(String token) {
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

    /** Stand-in only: how many times showConversations ran. */
    public static int getConversationsShown() {
        return conversationsShown;
    }

    /** Stand-in only: the unread count that getUnreadCountAsync answers. */
    public static void setUnreadCount(int count) {
        unreadCount = count;
    }
}
