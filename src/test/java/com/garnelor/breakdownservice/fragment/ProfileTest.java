/*
 * Drives the profile screen of a running main activity under Robolectric and checks both what the
 * screen shows and what the server and the session hold afterwards. Every test starts from the
 * setup, which signs in with two cars, reaches the home screen, opens the profile and waits until
 * both car rows are drawn. The helpers find views by id on the activity, delete a car through its
 * confirmation dialog, and try a save that validation must refuse. server() reads back the account
 * the server keeps for the phone number, using the add-car tests' lookup.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.SignInActivity;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile opened from the drawer: view, edit name and email, delete cars, save, sign out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MainActivity activity;
    /**
     * Phone number this test signs in with; server() looks the account up by it.
     */
    private String phone;

    @Before
    public void openProfile() {
        // Granted on the application shadow before the activity is built, so the permission is
        // already held when the main activity first runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two fixed digits, then the microsecond clock modulo 10,000,000, which adds up to seven
        // digits. For example, nanoTime 123456789000 gives 123456789 µs, and that modulo 10^7 is
        // 3456789, so the phone is "153456789". Because the number changes from run to run, a run
        // is unlikely to reuse one the server already knows.
        phone = "15" + (System.nanoTime() / 1000 % 10000000);
        TestSupport.signIn("Siti Profile", phone, new Vehicle("Perodua", "Axia", "2018", "JKL 1"),
                new Vehicle("Proton", "Iriz", "2021", "JKL 2"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        activity.findViewById(R.id.buttonEditProfile).performClick();
        // The wait needs two car rows, not just the fragment, so the cars are loaded before
        // deleteCar looks for a plate.
        TestSupport.idleUntil("profile", () -> activity.getCurrentFragment() instanceof EditProfileFragment
                && cars().getChildCount() == 2);
    }

    @Test
    public void editedProfileIsSavedOnTheServer() {
        // Before editing, the read-only fields show the name and email of the signed-in account.
        assertEquals("Siti Profile", ((CompoundTitleAndDescView) activity.findViewById(R.id.layoutName)).getDescription());
        assertEquals("siti.profile@example.com", ((CompoundTitleAndDescView) activity.findViewById(R.id.layoutEmail)).getDescription());

        // The edit icon makes the name and email text fields available for typing.
        activity.findViewById(R.id.imageViewEditIcon).performClick();
        name().setText("Siti Aminah");
        email().setText("siti.aminah@example.org");
        deleteCar("JKL 1");
        activity.findViewById(R.id.btnOK).performClick();

        // The wait needs both the saved toast and the return to home, so the checks below run only
        // after the screen has changed.
        TestSupport.idleUntil("saved", () -> activity.getString(R.string.toast_profile_saved).equals(ShadowToast.getTextOfLatestToast())
                && activity.getCurrentFragment() instanceof RescueMeFragment);
        // The home screen's name label shows the saved name without the activity being rebuilt.
        assertEquals("Siti Aminah", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
        ConsumerVehiclesResponse stored = server();
        assertEquals("Siti Aminah", stored.ConsumerInfo.getUserName());
        assertEquals("siti.aminah@example.org", stored.ConsumerInfo.getEmail());
        // Of the two cars set up, only the one not deleted remains on the server.
        assertEquals(1, stored.VehicleList.size());
        assertEquals("JKL 2", stored.VehicleList.get(0).getVehicleId());
    }

    @Test
    public void nameAndEmailAreChecked() {
        activity.findViewById(R.id.imageViewEditIcon).performClick();
        // Entering edit mode alone leaves OK disabled; some change is needed before it can be
        // pressed.
        assertFalse(activity.findViewById(R.id.btnOK).isEnabled());
        deleteCar("JKL 1"); // a removed car does not let a bad name or email through

        // A name of only spaces is refused as if it were empty.
        name().setText("  ");
        assertRefused(R.string.toast_input_name);
        name().setText("Siti Aminah");
        email().setText("");
        assertRefused(R.string.toast_input_email);
        // An address with nothing after the @ gets the invalid-email message, not the
        // missing-email one.
        email().setText("siti.aminah@");
        assertRefused(R.string.toast_invalid_email);

        activity.findViewById(R.id.btnCancel).performClick();
        // Cancel with unsaved edits asks first. The wait also needs the dialog's view, because its
        // Yes button exists only once that view is created.
        TestSupport.idleUntil("discard?", () -> dialog("CancelProfileChangeDialog") != null
                && dialog("CancelProfileChangeDialog").getView() != null);
        dialog("CancelProfileChangeDialog").getView().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        // Discarding leaves the original name both in the session and on the server.
        assertEquals("Siti Profile", UserSession.getInstance().getName());
        assertEquals("Siti Profile", server().ConsumerInfo.getUserName());
    }

    @Test
    public void nameBeingEditedStaysThroughAddingACar() {
        activity.findViewById(R.id.imageViewEditIcon).performClick();
        name().setText("Siti Aminah");
        activity.findViewById(R.id.iconAddCar).performClick();
        TestSupport.idleUntil("add car", () -> activity.getCurrentFragment() instanceof AddCarFragment);
        // Back from the add-car screen returns to the profile that is still in edit mode.
        activity.onBackPressed();
        // The edit page's views are rebuilt on return, so the wait also needs the name field to
        // exist and be shown before it is read.
        TestSupport.idleUntil("the edit page again", () -> activity.getCurrentFragment() instanceof EditProfileFragment
                && name() != null && name().isShown());
        assertEquals("Siti Aminah", name().getText().toString());

        // Saving without typing again still sends the name that was kept.
        activity.findViewById(R.id.btnOK).performClick();
        TestSupport.idleUntil("saved", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        assertEquals("Siti Aminah", server().ConsumerInfo.getUserName());
    }

    @Test
    public void bothDeletedCarsAreGone() {
        deleteCar("JKL 1");
        deleteCar("JKL 2");
        activity.findViewById(R.id.btnOK).performClick();

        TestSupport.idleUntil("saved", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        assertTrue(server().VehicleList.isEmpty());
        // Both deletions reach the session as well as the server, so none of the cars set up
        // remains.
        assertTrue(UserSession.getInstance().getVehicleList().isEmpty());
        assertFalse(UserSession.getInstance().containsVehicle("JKL 1"));
        assertFalse(UserSession.getInstance().containsVehicle("JKL 2"));
    }

    @Test
    public void signOutClearsTheSession() {
        // The unregister link opens a confirmation whose message is the sign-out text.
        activity.findViewById(R.id.textViewUnregister).performClick();
        TestSupport.idleUntil("confirmation", () -> dialog("UnregisterAlertDialog") != null
                && dialog("UnregisterAlertDialog").getView() != null);
        assertEquals(activity.getString(R.string.label_sign_out_confirmation),
                ((TextView) dialog("UnregisterAlertDialog").getView().findViewById(R.id.message)).getText().toString());

        dialog("UnregisterAlertDialog").getView().findViewById(R.id.btnYes).performClick();
        // Idles the main looper so the work queued by Yes runs, including the start of the next
        // activity, before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserSession.isUserRegistered());
        // Reloading the session from storage shows the sign-out was persisted, not only cleared in
        // memory.
        UserSession.load(activity);
        assertFalse(UserSession.isUserRegistered());
        assertEquals(View.GONE, activity.findViewById(R.id.containerRegistered).getVisibility());
    }

    /**
     * Container of car rows; the setup waits on its child count and deleteCar searches it.
     */
    private ViewGroup cars() {
        return activity.findViewById(R.id.layoutVechilelist);
    }

    private EditText name() {
        return activity.findViewById(R.id.editTextFullName);
    }

    private EditText email() {
        return activity.findViewById(R.id.editTextEmailAddress);
    }

    /**
     * Returns null until a dialog with this tag is added to the activity's fragment manager, and
     * null again once it is removed; the waits rely on both.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks the delete icon of the first visible row whose title equals the plate, then answers
     * Yes in the confirmation. If no visible row matches, no dialog opens and the wait for the
     * confirmation cannot succeed.
     */
    private void deleteCar(String plate) {
        for (int i = 0; i < cars().getChildCount(); i++) {
            View row = cars().getChildAt(i);
            // Only visible rows are matched, so a hidden row with the same plate is never clicked.
            if (row.getVisibility() == View.VISIBLE
                    && plate.equals(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString())) {
                row.findViewById(R.id.deleteimageview).performClick();
                break;
            }
        }
        TestSupport.idleUntil("confirmation", () -> dialog("DeleteVehicleDialog") != null
                && dialog("DeleteVehicleDialog").getView() != null);
        dialog("DeleteVehicleDialog").getView().findViewById(R.id.btnYes).performClick();
        // Waiting until the dialog is gone keeps a following deleteCar from finding this dialog
        // still attached.
        TestSupport.idleUntil("dialog closed", () -> dialog("DeleteVehicleDialog") == null);
    }

    private void assertRefused(int message) {
        // Clears earlier toasts, so the latest toast checked below can only come from this click.
        ShadowToast.reset();
        // OK must be enabled; otherwise the click would never reach the validation being tested.
        assertTrue(activity.findViewById(R.id.btnOK).isEnabled());
        activity.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // A refused save keeps the user on the edit page.
        assertTrue(activity.getCurrentFragment() instanceof EditProfileFragment);
    }

    private ConsumerVehiclesResponse server() {
        // Reads the server's current record for this test's phone number, after whatever the app
        // has sent.
        return AddCarTest.serverCars(phone);
    }
}
