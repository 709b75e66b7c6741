// Stand-in for Google Analytics v4's Tracker (play-services-analytics is not served on this registry):
// hits sent while the app is not opted out are kept by GoogleAnalytics; there is no automatic reporting.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> hit = new HashMap<>(params);
            hit.put("&tid", trackingId);
            analytics.hits.add(hit);
        }
    }
}
