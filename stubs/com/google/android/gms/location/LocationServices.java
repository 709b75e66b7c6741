// Stand-in for com.google.android.gms.location.LocationServices of Google Play services location, which is not served here.
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point of the location stand-ins, which are backed by the platform's LocationManager. */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
