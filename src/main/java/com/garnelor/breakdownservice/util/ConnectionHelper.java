package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the connectivity error bar. The two static fields are kept by BaseActivity's
 * connectivity receiver across activities: the time of the last reported disconnect (-1 before
 * any) and whether the last report was a connected one.
 */
public class ConnectionHelper {

    public static long lastDisconnectedTime = -1;
    public static boolean wasConnected = true;

    public static boolean isConnectedToInternet(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
