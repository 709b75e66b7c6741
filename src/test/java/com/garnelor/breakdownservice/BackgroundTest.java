/*
 * Robolectric tests of work the app does outside any single screen, checked against the server
 * that TestSupport talks to. The push test signs a user in, starts MainActivity and polls that
 * user's record on the server through stored. The hours test seeds the preference cache through
 * cache and reruns MyApplication.onCreate. The error-bar test swaps the active network and
 * broadcasts CONNECTIVITY_ACTION, after setting ConnectionHelper's static fields so it always
 * starts from the connected state.
 */
package com.garnelor.breakdownservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelor.breakdownservice.model.BranchOperatingHours;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.ConnectionHelper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Background work: push token and topics, last active time, cached operating hours, the connectivity error bar. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartRegistersThePushTokenTopicsAndActiveTime() throws Exception {
        // The phone number takes the clock's microseconds modulo 10,000,000, up to seven digits
        // after the prefix, so each run registers a different user on the server.
        UserInfo user = TestSupport.signIn("Bea Background", "15" + (System.nanoTime() / 1000 % 10_000_000),
                new Vehicle("Toyota", "Vios", "2017", "WBB 5"));
        // Topics are cleared first, so the containsAll check below passes only if this start
        // subscribes them again.
        RegistrationListenableWorker.unsubscribeTopics();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token reaches the server in the background, so the user's record is polled until its
        // gcmregid equals the token the messaging library returns.
        TestSupport.idleUntil("the token on the server", () -> stored(user).has("gcmregid")
                && token.equals(stored(user).get("gcmregid").getAsString()));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(
                Arrays.asList("petrol-price", "referral-program")));
        assertTrue("last active time", stored(user).has("lastActive"));
    }

    @Test
    public void operatingHoursAreReadFromTheCacheOfTodayAndRefreshedWhenOlder() {
        // The app fetches hours when it starts; this waits until the first entry's Desc matches
        // the text the server returns.
        TestSupport.idleUntil("the hours fetched at start", () -> "Open 24 hours, every day".equals(desc()));
        OperatingHours stored = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("lastDateGetOperatingHours", ""), OperatingHours.class);
        assertEquals("Open 24 hours, every day", stored.List.get(0).Desc);
        assertTrue("only the stored copy drops the force-update flag",
                !stored.isNeedFroceUpdate && app.getOperatingHours().isNeedFroceUpdate);

        // Cache dated today: after onCreate reruns and a second passes, the cached text is still
        // shown, so a same-day cache is used without a new fetch replacing it.
        cache("Mon-Fri 8:00am - 8:00pm", 0);
        app.onCreate();
        TestSupport.idleFor(1000);
        assertEquals("Mon-Fri 8:00am - 8:00pm", desc());

        // Cache dated yesterday: onCreate has to fetch again, and the text returns to the one the
        // server gives.
        cache("Mon-Fri 8:00am - 8:00pm", -1);
        app.onCreate();
        TestSupport.idleUntil("the hours refreshed", () -> "Open 24 hours, every day".equals(desc()));
    }

    @Test
    public void errorBarShowsWhileTheNetworkIsDown() {
        ConnectionHelper.wasConnected = true;
        ConnectionHelper.lastDisconnectedTime = -1;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the connected state can be put back after the outage.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        PetrolIndexActivity activity = Robolectric.buildActivity(PetrolIndexActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.error_bar).getParent();

        // Replacing the active network sends no broadcast by itself, so CONNECTIVITY_ACTION is
        // sent by hand after each swap to make the app check again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleFor(100);
        // The bar is taken as the last child of the error bar's parent, so the test relies on the
        // shown bar being the final view in that layout.
        View bar = root.getChildAt(root.getChildCount() - 1);
        assertEquals("No internet connection", ((TextView) bar).getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleFor(100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    private String desc() {
        // Returns null while no hours are loaded, so the polling checks keep waiting instead of
        // failing. A loaded list is assumed to have at least one entry.
        return app.getOperatingHours().List == null ? null : app.getOperatingHours().List.get(0).Desc;
    }

    /** Operating hours saved as MyApplication saves them, loaded the given number of days ago. */
    private void cache(String desc, int days) {
        BranchOperatingHours entry = new BranchOperatingHours();
        entry.Desc = desc;
        // All seven days are open from 08:00 to 20:00, which agrees with the description the tests
        // pass in.
        entry.Mon = entry.Tue = entry.Wed = entry.Thurs = entry.Fri = entry.Sat = entry.Sun = true;
        entry.StartTime = "08:00:00";
        entry.EndTime = "20:00:00";
        OperatingHours hours = new OperatingHours();
        hours.initOperatingHours(Collections.singletonList(entry));
        // mCalendar holds the load time. Adding 0 dates the load today, and adding -1 dates it
        // yesterday, which is what makes the cache count as old.
        hours.mCalendar.add(Calendar.DAY_OF_MONTH, days);
        // Saved with the flag off, like the stored copy that the first assertions read back.
        hours.isNeedFroceUpdate = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastDateGetOperatingHours", new Gson().toJson(hours)).commit();
    }

    private static JsonObject stored(UserInfo user) {
        try {
            // Looks up the consumer record on the server by country code and phone number. Checked
            // exceptions are rethrown unchecked, so this can be called inside the polling lambdas.
            return TestSupport.post("/stub/Consumer", Map.of("CountryCode", user.getCountryCode(), "PhoneNumber", user.getPhoneNumber()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
