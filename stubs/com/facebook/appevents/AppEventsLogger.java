// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook SDK is not served here): events and
// app activations are kept in memory.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Bundle> loggedParameters = Collections.synchronizedList(new ArrayList<Bundle>());
    private static int activations;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        activations++;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(eventName);
        loggedParameters.add(parameters);
    }

    /** Stand-in only: the names of the events logged so far, in order. */
    public static List<String> getLoggedEvents() {
        return loggedEvents;
    }

    /** Stand-in only: the parameters of each logged event (null when none), in the same order. */
    public static List<Bundle> getLoggedParameters() {
        return loggedParameters;
    }

    /** Stand-in only: how many times activateApp ran. */
    public static int getActivations() {
        return activations;
    }
}
