// Stand-in for Firebase Analytics (firebase-analytics is not served here): logged events are kept in
// memory while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<Bundle> loggedParameters = Collections.synchronizedList(new ArrayList<Bundle>());
    private volatile boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            loggedEvents.add(name);
            loggedParameters.add(params);
        }
    }

    /** Stand-in only: whether collection is enabled. */
    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in only: the names of the events logged so far, in order. */
    public List<String> getLoggedEvents() {
        return loggedEvents;
    }

    /** Stand-in only: the parameters of each logged event, in the same order. */
    public List<Bundle> getLoggedParameters() {
        return loggedParameters;
    }
}
