// Stand-in for Google Analytics v4's Tracker (play-services-analytics is not served on this registry):
// sends nothing; there is no automatic reporting.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
