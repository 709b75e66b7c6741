// Stand-in for Google Analytics v4 (play-services-analytics is not served on this registry): hands out
// Trackers, whose hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
