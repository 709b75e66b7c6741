// Stand-in for Google Analytics v4 (play-services-analytics is not served on this registry): hands out
// Trackers, keeps their hits in memory, and keeps the app opt-out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Stand-in only: the hits every Tracker has sent so far, in order. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
