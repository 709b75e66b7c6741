/*
 * Robolectric tests fill in AddCarFragment inside MainActivity by choosing spinner entries and
 * typing a plate, press Done, then check the toast, the next screen and the cars the server holds
 * for the consumer. Each test starts signed out with a phone number of its own. openAddCar signs
 * in when needed and opens MainActivity with the DisplayAddCar extra. awaitForm waits until the
 * makes and years have arrived. pick waits until an entry is offered and its spinner is enabled,
 * selects it, then idles so the choices that depend on it can load. assertRefused presses Done and
 * expects a toast and no new screen.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;


import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Adding a car: the makes, models and years come from the server, the form's checks, the car stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddCarTest {

    /**
     * Set by openAddCar or directly by a test; the helpers below read views from it.
     */
    private MainActivity activity;
    /**
     * This test's consumer number, used both to sign in and to query the server.
     */
    private String phone;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each test starts signed out, so openAddCar registers a new consumer under this test's
        // number.
        UserSession.unregister(RuntimeEnvironment.getApplication());
        // Two digits followed by microseconds modulo ten million; for example nanoTime
        // 123456789012345 gives 123456789012 microseconds, 6789012 after the modulo, so the number
        // is 136789012.
        phone = "13" + (System.nanoTime() / 1000 % 10000000);
    }

    @Test
    public void addedCarIsStoredOnTheServer() {
        openAddCar();
        pick(R.id.spinnerCarMake, "Perodua");
        pick(R.id.spinnerCarModel, "Myvi");
        pick(R.id.spinnerYear, "2019");
        // Typed in lower case; the server stores it as WXY 1234, so the plate is upper-cased on
        // the way.
        plate().setText("wxy 1234");
        activity.findViewById(R.id.btnDone).performClick();
        // Opened with DisplayAddCar, Done restarts MainActivity; peeking leaves the intent queued
        // for the assertion that follows.
        TestSupport.idleUntil("home restarted", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ConsumerVehiclesResponse stored = serverCars();
        assertEquals(1, stored.VehicleList.size());
        Vehicle car = stored.VehicleList.get(0);
        assertEquals("WXY 1234", car.getVehicleId());
        assertEquals("Perodua Myvi 2019", car.getBrand() + " " + car.getModel() + " " + car.getYear());
        // The car is also kept in the session, found under the upper-cased plate.
        assertTrue(UserSession.getInstance().containsVehicle("WXY 1234"));
    }

    @Test
    public void carAddedFromTheCarListJoinsIt() {
        // The signed-in consumer already has one car, so home leads to the car list rather than to
        // the form.
        TestSupport.signIn("Aina Car", phone, new Vehicle("Proton", "Saga", "2015", "BKL 77"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        activity.findViewById(R.id.btnRescueMe).performClick();
        TestSupport.idleUntil("car list", () -> activity.getCurrentFragment() instanceof ChooseVehicleFragment);
        activity.findViewById(R.id.btnAddNewCar).performClick();
        awaitForm();
        pick(R.id.spinnerCarMake, "Toyota");
        pick(R.id.spinnerCarModel, "Hilux");
        pick(R.id.spinnerYear, "2012");
        plate().setText("PKD 5");
        activity.findViewById(R.id.btnDone).performClick();

        // Started from the car list, Done must return to that list, now showing the old car and
        // the new one, instead of restarting MainActivity.
        TestSupport.idleUntil("back to the car list", () -> activity.getCurrentFragment() instanceof ChooseVehicleFragment
                && ((ViewGroup) activity.findViewById(R.id.layoutVehicleList)).getChildCount() == 2);
        assertEquals(2, serverCars().VehicleList.size());
    }

    @Test
    public void eachFieldIsCheckedInTurn() {
        openAddCar();
        // Fields are checked in order, brand, model, year, then plate, and each missing one has
        // its own toast.
        assertRefused(R.string.label_choose_brand);
        pick(R.id.spinnerCarMake, "Honda");
        assertRefused(R.string.label_choose_model);
        pick(R.id.spinnerCarModel, "City");
        assertRefused(R.string.label_choose_year);
        pick(R.id.spinnerYear, activity.getString(R.string.label_i_dont_know));
        // A plate of only spaces is refused as if it were empty.
        plate().setText("   ");
        assertRefused(R.string.label_enter_plate_number);
        // No refused attempt may reach the server.
        assertTrue(serverCars().VehicleList.isEmpty());
    }

    @Test
    public void samePlateTwiceIsRefused() {
        TestSupport.signIn("Aina Car", phone, new Vehicle("Proton", "Saga", "2015", "BKL 77"));
        openAddCar();
        pick(R.id.spinnerCarMake, "Proton");
        pick(R.id.spinnerCarModel, "Saga");
        pick(R.id.spinnerYear, "2016");
        // In lower case, this still matches the session's car BKL 77, so the plate comparison
        // ignores case.
        plate().setText("bkl 77");
        assertRefused(R.string.label_same_vehicle_added);
        assertTrue(serverCars().VehicleList.isEmpty());
        // The refused car is not added to the session either.
        assertEquals(1, UserSession.getInstance().getVehicleList().size());
    }

    /** MainActivity as SplashActivity or sign-up opens it for a consumer without a car. */
    private void openAddCar() {
        // Only signs in when the test has not already done so, for example with a car.
        if (!UserSession.isUserRegistered()) {
            TestSupport.signIn("Aina Car", phone);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("DisplayAddCar", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitForm();
    }

    private void awaitForm() {
        // The makes and years come from the server, so the form counts as ready only once both
        // spinners have filled.
        TestSupport.idleUntil("makes loaded", () -> activity.getCurrentFragment() instanceof AddCarFragment
                && spinner(R.id.spinnerCarMake).getCount() > 1 && spinner(R.id.spinnerYear).getCount() > 0);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private EditText plate() {
        return activity.findViewById(R.id.editTextPlateNumber);
    }

    /** Chooses the entry as a user would and waits for what the choice loads. */
    private void pick(int id, String text) {
        Spinner spinner = spinner(id);
        // Options arrive from the server and a spinner can stay disabled until then, so the entry
        // must be present and its spinner enabled.
        TestSupport.idleUntil(text + " offered", () -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (text.equals(spinner.getItemAtPosition(i))) {
                    return spinner.isEnabled();
                }
            }
            return false;
        });
        // Selects the matching entry; if the text appeared twice, the later position would win.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // First moves the paused looper clock on by 100 ms so delayed posts run, then idles in
        // real time for the server's reply to the choice, such as the models for a make.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idleFor(300);
    }

    private void assertRefused(int message) {
        // Cleared first, so a toast from an earlier step cannot pass the check.
        ShadowToast.reset();
        activity.findViewById(R.id.btnDone).performClick();
        // Runs the work the click posted before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // A null next activity shows the form stayed open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ConsumerVehiclesResponse serverCars() {
        // Asks about this test's own consumer.
        return serverCars(phone);
    }

    /** What the server holds for the consumer, asked through the app's web service. */
    static ConsumerVehiclesResponse serverCars(String phone) {
        // Static and package-visible, so it needs no test instance; it waits for the reply through
        // TestSupport.await, and a failed call fails the test.
        AtomicReference<ConsumerVehiclesResponse> reply = new AtomicReference<>();
        WebServiceUtils.getBreakdownServiceWebService(RuntimeEnvironment.getApplication()).getConsumerInfoAndVehicles("+60", phone,
                TestSupport.into(reply));
        return TestSupport.await(reply);
    }
}
