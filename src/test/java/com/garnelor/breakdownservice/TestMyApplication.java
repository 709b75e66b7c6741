package com.garnelor.breakdownservice;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.IOException;

import standin.server.StubServer;

/**
 * The app as tests and the start command run it: the stand-in server is started once per class
 * loader and Settings.serverUrl points at it before MyApplication makes its first call. Like a
 * phone, and unlike Robolectric, it creates the content providers of the manifest first (WorkManager
 * starts from one). Named in src/test/resources/robolectric.properties.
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
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                ((ContentProvider) Class.forName(provider.name).newInstance()).attachInfo(this, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
