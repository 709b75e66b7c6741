/*
 * Signs in a consumer with two cars, opens the vehicle list with the home screen's rescue button,
 * and then checks choosing one car and deleting the other. Rows are read from layoutVehicleList. A
 * deletion is confirmed in DeleteVehicleDialog and checked in the UserSession vehicle list and in
 * the server's stored list, which AddCarTest.serverCars fetches by phone.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing a car for a request from the home screen, and deleting a car there. */
@RunWith(RobolectricTestRunner.class)
public class ChooseVehicleTest {

    private MainActivity activity;
    private String phone;

    @Before
    public void openChooseVehicle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone number is "14" followed by digits taken from the clock. For example, a
        // nanoTime of 123456789012345 becomes 123456789012 after division by 1000, then 6789012
        // after the remainder, giving "146789012". No zero padding is added, so the length can
        // vary.
        phone = "14" + (System.nanoTime() / 1000 % 10000000);
        TestSupport.signIn("Chong Cars", phone, new Vehicle("Honda", "City", "2017", "VBA 12"),
                new Vehicle("Toyota", "Vios", "2020", "WQE 9"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        activity.findViewById(R.id.btnRescueMe).performClick();
        // The fragment can appear before both rows are drawn, so the wait covers the row count
        // too.
        TestSupport.idleUntil("cars listed", () -> activity.getCurrentFragment() instanceof ChooseVehicleFragment
                && rows().getChildCount() == 2);
    }

    @Test
    public void chosenCarLeadsToTheBreakdownType() {
        // Rows appear in reverse of the order the cars were given to signIn: the second car is row
        // 0.
        assertEquals("WQE 9", title(rows().getChildAt(0)));
        // A row's description joins the make and the model with ", ".
        assertEquals("Honda, City", ((TextView) rows().getChildAt(1).findViewById(R.id.textViewDesc)).getText().toString());

        rows().getChildAt(1).performClick();

        TestSupport.idleUntil("breakdown type", () -> activity.getCurrentFragment() instanceof BreakdownTypeFragment);
        // The chosen row is the first car, and its vehicle id is its plate.
        assertEquals("VBA 12", activity.getSelectedVehicle().getVehicleId());
    }

    @Test
    public void deletedCarIsGoneOnTheServer() {
        // Deletes row 0, the second car, so the first car must be the one that remains.
        rows().getChildAt(0).findViewById(R.id.deleteimageview).performClick();
        // The dialog fragment can be found before its view exists, so both are waited for.
        TestSupport.idleUntil("confirmation", () -> dialog() != null && dialog().getView() != null);
        // The confirmation text is the title_delete_vehicle string, formatted with the plate.
        assertEquals(activity.getString(R.string.title_delete_vehicle, "WQE 9"),
                ((TextView) dialog().getView().findViewById(R.id.message)).getText().toString());

        dialog().getView().findViewById(R.id.btnYes).performClick();

        // The deletion must show up in three places: one row left, the session's list, and the
        // server's stored list.
        TestSupport.idleUntil("one car left", () -> rows().getChildCount() == 1);
        assertEquals("VBA 12", title(rows().getChildAt(0)));
        assertEquals(1, UserSession.getInstance().getVehicleList().size());
        ConsumerVehiclesResponse stored = serverCars();
        assertEquals(1, stored.VehicleList.size());
        assertEquals("VBA 12", stored.VehicleList.get(0).getVehicleId());
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.layoutVehicleList);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /**
     * Returns null until a delete icon has been tapped.
     */
    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteVehicleDialog");
    }

    private ConsumerVehiclesResponse serverCars() {
        return AddCarTest.serverCars(phone);
    }
}
