// Stand-in for Firebase Performance Monitoring (firebase-perf is not served here): collects nothing.
package com.google.firebase.perf;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
    }
}
