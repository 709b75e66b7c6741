package com.garnelor.breakdownservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.server.StubServer;

/**
 * The app as tests and the start command run it: the stand-in server is started once per class
 * loader and Settings.serverUrl points at it before MyApplication makes its first call. Like a
 * phone, and unlike Robolectric, it creates the content providers of the manifest first (WorkManager
 * starts from one), and its network is validated as a phone's online (WorkManager's CONNECTED
 * constraint asks that). Named in src/test/resources/robolectric.properties.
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
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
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
