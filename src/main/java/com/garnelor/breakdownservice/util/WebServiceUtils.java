/*
 * Builds Retrofit service proxies for the app's back ends and keeps each one in a static field, so
 * every call after the first returns the same instance. Each getter passes its base URL through
 * endpoint(), which points it at Settings.serverUrl when that is set. On API 19 and below, the
 * getters that take a Context also plug in an OkHttp client from buildOkHttpClient, which trusts
 * only a certificate bundled as a raw resource. Three services add an Authorization header whose
 * value comes from a native method, and the static initializer loads that library when the class
 * is first used.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.Settings;
import com.garnelor.breakdownservice.webservice.BreakdownServiceWebService;
import com.garnelor.breakdownservice.webservice.FleetWebService;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;
import com.garnelor.breakdownservice.webservice.JobWebService;
import com.garnelor.breakdownservice.webservice.VersionCheckWebService;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class WebServiceUtils {

    /**
     * Cached proxies stay null until the matching getter first runs and are never cleared here, so
     * a later change to Settings.serverUrl has no effect on a service that is already built.
     */
    private static BreakdownServiceWebService breakdownServiceWebService;
    private static GoogleMapWebService googleMapWebService;
    private static JobWebService jobWebService;
    private static FleetWebService fleetWebService;
    private static VersionCheckWebService versionCheckWebService;

    public WebServiceUtils() {
    }

    /** The endpoint with Settings.serverUrl in place of its scheme and host when that is set. */
    private static String endpoint(String url) {
        // The regex removes a lowercase scheme and the host up to the first slash, so only the
        // path is kept. The fleet URL becomes /v3/api appended to serverUrl, and the version-check
        // URL, which has no path, becomes serverUrl alone. Settings.serverUrl must not be null,
        // since isEmpty is called on it.
        return Settings.serverUrl.isEmpty() ? url : Settings.serverUrl + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    /**
     * The Context is read only on API 19 and below, to open the bundled certificate. Unlike the
     * fleet and job services, this one keeps Retrofit's default converter, with no date format
     * set.
     */
    public static BreakdownServiceWebService getBreakdownServiceWebService(Context context) {

        if (breakdownServiceWebService != null) {

            return breakdownServiceWebService;
        }

        RestAdapter restAdapter = null;

        // Up to API 19 the client trusts the bundled certificate explicitly
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://api.breakdown.example/v7/api"))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // The key is fetched through the native method on every request, not
                            // once when the adapter is built.
                            request.addHeader("Authorization", breakdownserviceApikeyFromJNI());
                        }
                    })
                    .build();
        } else {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://api.breakdown.example/v7/api"))
                    .setClient(new OkClient(buildOkHttpClient(context)))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Authorization", breakdownserviceApikeyFromJNI());
                        }
                    })
                    .build();
        }

        // From here on the cached proxy is returned, so only the first caller's Context and
        // endpoint are ever used.
        WebServiceUtils.breakdownServiceWebService = restAdapter.create(BreakdownServiceWebService.class);

        return breakdownServiceWebService;
    }

    /**
     * Parses the bundled X.509 certificate and stores it as the only entry of an empty BKS key
     * store. It then builds a TLS context whose trust managers come from that store, so the client
     * accepts only server chains that lead to this certificate. Any failure, including a missing
     * resource or an unsupported store type, is rethrown as a RuntimeException.
     */
    private static OkHttpClient buildOkHttpClient(Context context) {
        try {
            // Create a new trust manager
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            InputStream inputStream = context.getResources().openRawResource(R.raw.carputcrt);
            Certificate certificate;

            try {
                certificate = certificateFactory.generateCertificate(inputStream);
            }
            finally {
                // Closing in finally releases the resource stream even when parsing throws.
                inputStream.close();
            }

            KeyStore keyStore = KeyStore.getInstance("BKS");
            // Loading with a null stream creates an empty store, and a KeyStore must be loaded
            // before setCertificateEntry or it throws KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // SSL Context.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider pick its default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
            return okHttpClient;
        }
        catch (Exception exception) {
            // We can't recover from this.
            throw new RuntimeException("Could not create SSLSocketFactory", exception);
        }
    }

    /**
     * Follows the same build path as the main API service. Here, however, responses go through a
     * Gson converter with a fixed date pattern, and the header comes from fleetApikeyFromJNI.
     */
    public static FleetWebService getFleetWebService(Context context) {

        if (fleetWebService != null) {

            return fleetWebService;
        }

        RestAdapter restAdapter = null;

        // The pattern carries no zone, so dates are formatted and parsed in the device's default
        // time zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://fleet.breakdown.example/v3/api"))
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Authorization", fleetApikeyFromJNI());
                        }
                    })
                    .build();
        } else {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://fleet.breakdown.example/v3/api"))
                    .setConverter(new GsonConverter(gson))
                    .setClient(new OkClient(buildOkHttpClient(context)))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Authorization", fleetApikeyFromJNI());
                        }
                    })
                    .build();
        }

        WebServiceUtils.fleetWebService = restAdapter.create(FleetWebService.class);

        return fleetWebService;
    }

    /**
     * Needs no Context because it sets no header, converter or pinned client on any API level. A
     * non-empty Settings.serverUrl still redirects map requests through endpoint().
     */
    public static GoogleMapWebService getGoogleMapWebService() {

        if (googleMapWebService != null) {

            return googleMapWebService;
        }

        RestAdapter restAdapter = null;

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint("https://maps.googleapis.com/maps/api/"))
                .build();

        WebServiceUtils.googleMapWebService = restAdapter.create(GoogleMapWebService.class);

        return googleMapWebService;
    }

    /**
     * Same as getFleetWebService, with the same date pattern, but its header comes from
     * tssApikeyFromJNI.
     */
    public static JobWebService getJobWebService(Context context) {
        if (jobWebService != null) {

            return jobWebService;
        }

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        RestAdapter restAdapter = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://jobs.breakdown.example/v3/api"))
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Authorization", tssApikeyFromJNI());
                        }
                    })
                    .build();
        } else {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://jobs.breakdown.example/v3/api"))
                    .setConverter(new GsonConverter(gson))
                    .setClient(new OkClient(buildOkHttpClient(context)))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Authorization", tssApikeyFromJNI());
                        }
                    })
                    .build();
        }

        WebServiceUtils.jobWebService = restAdapter.create(JobWebService.class);

        return jobWebService;
    }

    /**
     * Sends no Authorization header and uses the default converter; the Context matters only for
     * the pinned client on API 19 and below.
     */
    public static VersionCheckWebService getVersionCheckWebService(Context context) {

        if (versionCheckWebService != null) {

            return versionCheckWebService;
        }

        RestAdapter restAdapter = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://api.breakdown.example"))
                    .build();
        } else {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint("https://api.breakdown.example"))
                    .setClient(new OkClient(buildOkHttpClient(context)))
                    .build();
        }

        WebServiceUtils.versionCheckWebService = restAdapter.create(VersionCheckWebService.class);

        return versionCheckWebService;
    }

    /**
     * These native methods supply the Authorization header values and are implemented in the
     * library loaded by the static block below.
     */
    public native static String breakdownserviceApikeyFromJNI();

    public native static String fleetApikeyFromJNI();

    public native static String tssApikeyFromJNI();

    static {
        // Runs once when the class is initialised. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class fails to initialise, so
        // none of its getters can be used.
        System.loadLibrary("native-lib");
    }
}
