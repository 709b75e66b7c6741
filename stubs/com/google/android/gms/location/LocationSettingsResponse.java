// Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services location, which is not served here.
package com.google.android.gms.location;

/** The answer of a satisfied settings check. */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
