package com.garnelor.breakdownservice;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnelor.breakdownservice.model.ConsumerRegistrationRequest;
import com.garnelor.breakdownservice.model.SignupResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** What the tests share: idling the main looper, the stand-in server's own calls, a signed-in consumer. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Idles the main looper, where Retrofit posts its callbacks and WorkManager its results, until
     * the condition holds; fails after 10 s.
     */
    public static void idleUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting for: " + what, done.getAsBoolean());
    }

    /** Idles the main looper for a while, for screens that wait on the server without a sign to poll. */
    public static void idleFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A Retrofit callback that keeps the reply for idleUntil to wait on; a failure fails the test. */
    public static <T> Callback<T> into(AtomicReference<T> reply) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                reply.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error.getUrl(), error);
            }
        };
    }

    /** The reply a call hands to into(reply), once the main looper has delivered it. */
    public static <T> T await(AtomicReference<T> reply) {
        idleUntil("the server's reply", () -> reply.get() != null);
        return reply.get();
    }

    /** Posts to the stand-in server directly: test setup and the mechanic's side (/stub/...). */
    public static JsonObject post(String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestMyApplication.server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /**
     * Registers a consumer on the server through the app's web service and signs the app's session
     * in as that consumer with the given cars, as SplashActivity finds a returning user.
     */
    public static UserInfo signIn(String name, String phone, Vehicle... cars) {
        Context context = RuntimeEnvironment.getApplication();
        ConsumerRegistrationRequest request = new ConsumerRegistrationRequest();
        request.CountryCode = "60";
        request.PhoneNumber = phone;
        request.PhoneVerified = true;
        request.UserName = name;
        request.Email = name.toLowerCase().replace(' ', '.') + "@example.com";
        AtomicReference<SignupResponse> reply = new AtomicReference<>();
        WebServiceUtils.getBreakdownServiceWebService(context).consumerRegister(request, into(reply));
        UserInfo user = new UserInfo(await(reply).getUserID(), name, phone, "60", request.Email, true);
        UserSession.unregister(context);
        UserSession.register(user);
        for (Vehicle car : cars) {
            UserSession.getInstance().addVehicle(car);
        }
        UserSession.save(context);
        return user;
    }
}
