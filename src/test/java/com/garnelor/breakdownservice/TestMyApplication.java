package com.garnelor.breakdownservice;

import java.io.IOException;

import standin.server.StubServer;

/**
 * The app as tests and the start command run it: the stand-in server is started once per class
 * loader and Settings.serverUrl points at it before MyApplication makes its first call.
 * Named in src/test/resources/robolectric.properties.
 */
public class TestMyApplication extends MyApplication {

    public static StubServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Settings.serverUrl = server.url();
        super.onCreate();
    }
}
