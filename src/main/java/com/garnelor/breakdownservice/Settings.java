/*
 * Static app-wide settings: the messaging topics used by RegistrationListenableWorker, supported
 * country codes, the server address and Freshchat connection values.
 */
package com.garnelor.breakdownservice;

public class Settings {

    public static final String[] topics = new String[]{
            "/topics/petrol-price",
            "/topics/referral-program"
    };

    public static final String[] countryCodes = new String[]{"MY"};
    public static String serverUrl = "";
    public static String freshchatAppId = "YOUR_FRESHCHAT_APP_ID";
    public static String freshchatAppKey = "YOUR_FRESHCHAT_APP_KEY";
    public static String freshchatDomain = "msdk.freshchat.com";
}
