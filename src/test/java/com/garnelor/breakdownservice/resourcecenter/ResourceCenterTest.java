/*
 * Exercises ResourceCenterActivity under Robolectric with a signed-in user who has one car. It
 * covers the dashboard-light screen and its dialog, the car accident guide, tyre reminders handed
 * to a calendar app, and the jump-start pager. Tests tap entries and grid items, then idle runs
 * the paused main looper forward so fragment transactions, animations and delayed posts complete.
 * The fragment in the container and the dialog found by its tag are read back. Each request path
 * is checked by the MainActivity intent it starts with DisplayChooseVehicle set.
 */
package com.garnelor.breakdownservice.resourcecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.ResourceCenterActivity;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.fragment.CarAccidentGuideDetailsFragment;
import com.garnelor.breakdownservice.fragment.CarAccidentGuideFragment;
import com.garnelor.breakdownservice.fragment.CarDashboardLightFragment;
import com.garnelor.breakdownservice.fragment.ChooseVehicleFragment;
import com.garnelor.breakdownservice.fragment.JumpstartGuideFragment;
import com.garnelor.breakdownservice.fragment.JumpstartHowToFragment;
import com.garnelor.breakdownservice.fragment.ResourceCenterFragment;
import com.garnelor.breakdownservice.fragment.TyreMaintenanceFragment;
import com.garnelor.breakdownservice.fragment.TyreReplaceFragment;
import com.garnelor.breakdownservice.fragment.TyreRotateFragment;
import com.garnelor.breakdownservice.model.Vehicle;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The resource centre: dashboard lights and their requests, accident guide, tyre care, jump-start guide. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCenterTest {

    /**
     * Rebuilt for each test in setUp; every helper reads its fragment manager and views.
     */
    private ResourceCenterActivity activity;

    @Before
    public void setUp() {
        // The phone number and plate take digits from System.nanoTime, so each run signs in a user
        // unlikely to match an earlier one.
        TestSupport.signIn("Rita Resource", "17" + (System.nanoTime() % 10000000),
                new Vehicle("Perodua", "Myvi", "2019", "RC" + (System.nanoTime() % 10000)));
        activity = Robolectric.buildActivity(ResourceCenterActivity.class).setup().get();
        // Runs 1.5 s of queued work so the first screen is in the container before any test looks.
        idle(1500);
    }

    @Test
    public void batteryLightRequestOpensCarChoice() {
        // The resource centre list is the first screen.
        assertTrue(shown() instanceof ResourceCenterFragment);
        open(R.id.layoutDashboardWarningLights, CarDashboardLightFragment.class);
        View page = tapLight("BatteryChargingAlert");
        // The title and the request label come from the battery light's string resources.
        assertEquals(activity.getString(R.string.label_cap_battery_charging_alert), text(page, R.id.textViewTitle));
        Button request = page.findViewById(R.id.btnRequest);
        assertEquals(activity.getString(R.string.btn_request_battery_change), request.getText().toString());
        request.performClick();
        idle(500);
        // Requesting closes the light dialog before the app moves on.
        assertNull(dialog());

        // The request hands over to MainActivity with DisplayChooseVehicle set, and starting that
        // intent shows the vehicle choice.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("DisplayChooseVehicle", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        TestSupport.idleUntil("car choice", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof ChooseVehicleFragment);
    }

    @Test
    public void lightDialogOpensAtTappedLightWithItsRequestButton() {
        open(R.id.layoutDashboardWarningLights, CarDashboardLightFragment.class);
        // The help hint is visible while no light has been explained.
        View help = shown().getView().findViewById(R.id.textViewHelp);
        assertEquals(View.VISIBLE, help.getVisibility());
        // Each row holds the icon's content description, the title string's resource name, and the
        // request button's string name, or null when that light offers no request.
        String[][] lights = {
                {"ABSLight", "label_cap_abs_light", null},
                {"BrakeSystem", "label_cap_brake_system", "btn_request_towing"},
                {"LowFuelWarning", "label_cap_low_fuel_warning", "btn_request_emergency_fuel"},
                {"TyrePressureMonitoringSystem", "label_cap_tyre_pressure_monitoring_system", "btn_request_spare_tyre"},
                {"Mileage", "label_cap_mileage", null},
                {"ServiceVehicleSoon", "label_cap_service_vehicle_soon", null},
        };
        for (String[] light : lights) {
            View page = tapLight(light[0]);
            assertEquals(light[0], string(light[1]), text(page, R.id.textViewTitle));
            Button request = page.findViewById(R.id.btnRequest);
            // A request button shows only for lights with a request string, and the colour legend
            // shows only for the ABS light.
            assertEquals(light[0], light[2] != null, request.getVisibility() == View.VISIBLE);
            assertEquals(light[0], light[0].equals("ABSLight"),
                    page.findViewById(R.id.viewLightColours).getVisibility() == View.VISIBLE);
            // Lights without a request are closed with the close button, after which the help hint
            // turns invisible.
            if (light[2] == null) {
                dialog().getView().findViewById(R.id.btnClose).performClick();
                idle(300);
                assertNull(light[0], dialog());
                assertEquals(View.INVISIBLE, help.getVisibility());
                continue;
            }
            assertEquals(light[0], string(light[2]), request.getText().toString());
            // Tapping request dismisses the dialog and starts MainActivity; getNextStartedActivity
            // consumes that intent, so each pass of the loop sees only its own.
            request.performClick();
            idle(300);
            assertNull(dialog());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(light[0], MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(light[0], started.getBooleanExtra("DisplayChooseVehicle", false));
        }
        // Leaving the light screen restores the toolbar, the action bar and a non-fullscreen
        // window.
        shown().getView().findViewById(R.id.textViewClose).performClick();
        idle(1000);
        assertTrue(shown() instanceof ResourceCenterFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        open(R.id.layoutCarAccidentGuide, CarAccidentGuideFragment.class);
        // Measured after the guide opens; the guide's top equalling this height shows the content
        // sits below the toolbar.
        int toolbarHeight = activity.findViewById(R.id.toolbar).getHeight();
        assertTrue(toolbarHeight > 0);
        assertEquals("the guide starts below the toolbar", toolbarHeight, shown().getView().getTop());
    }

    @Test
    public void accidentGuideListsTheStepsOfEachPlace() {
        open(R.id.layoutCarAccidentGuide, CarAccidentGuideFragment.class);
        // Each row holds the first item's title string, the number of items, and 1 when that first
        // item shows a step label or 0 when it does not.
        int[][] guides = {
                {R.string.label_snap_a_pic, 4, 1},
                {R.string.label_which_police_station, 5, 1},
                {R.string.label_other_driver_fault, 7, 0},
        };
        for (int type = 0; type < guides.length; type++) {
            // Grid positions match the row index: 0, 1 and 2.
            tapGridItem(type);
            assertTrue(shown() instanceof CarAccidentGuideDetailsFragment);
            RecyclerView list = shown().getView().findViewById(R.id.recyclerView);
            assertEquals(guides[type][1], list.getAdapter().getItemCount());
            // The first holder exists because the list is laid out during the idle after the tap.
            View first = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(activity.getString(guides[type][0]), text(first, R.id.textViewTitle));
            TextView step = first.findViewById(R.id.textViewStep);
            assertEquals(guides[type][2] == 1, step.getVisibility() == View.VISIBLE);
            if (guides[type][2] == 1) {
                assertEquals("Step 1", step.getText().toString());
            }
            // Popping the back stack returns to the grid of places.
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle(1000);
            assertTrue(shown() instanceof CarAccidentGuideFragment);
        }
        // The first back press goes from the guide to the resource centre list and starts nothing;
        // the second leaves for MainActivity.
        activity.onBackPressed();
        idle(1000);
        assertTrue(shown() instanceof ResourceCenterFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tyreRemindersAddCalendarEventsMonthsAhead() {
        open(R.id.layoutTyreMaintenance, TyreMaintenanceFragment.class);
        tapGridItem(0);
        assertTrue(shown() instanceof TyreRotateFragment);
        shown().getView().findViewById(R.id.btnSetReminder).performClick();
        // With no app able to take the calendar insert intent, the button only toasts and starts
        // nothing.
        assertEquals(activity.getString(R.string.toast_no_calendar_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity for inserting calendar events, so the reminder intent now
        // resolves.
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "org.example.calendar";
        calendar.activityInfo.name = "org.example.calendar.EditEvent";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(insert, calendar);
        // Rotation reminders are set six months ahead, and replacement reminders 24 months ahead.
        assertReminder(R.string.label_rotate_tyres, 6);

        // Goes back to the tyre grid, whose second item is replacement.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle(1000);
        tapGridItem(1);
        assertTrue(shown() instanceof TyreReplaceFragment);
        assertReminder(R.string.label_replace_tyres, 24);
    }

    @Test
    public void jumpstartGuidePagesThroughSevenStepsAndRequestsBattery() {
        open(R.id.layoutHowToJumpstart, JumpstartHowToFragment.class);
        // Opens the paged guide from the how-to page.
        shown().getView().findViewById(R.id.btnViewGuide).performClick();
        idle(1000);
        assertTrue(shown() instanceof JumpstartGuideFragment);
        View guide = shown().getView();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        // Seven pages match seven indicator circles.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(7, ((ViewGroup) guide.findViewById(R.id.circles)).getChildCount());
        View left = guide.findViewById(R.id.imageViewLeftArrow);
        View right = guide.findViewById(R.id.imageViewRightArrow);
        // Each step's label reads Step n, with the instruction from label_how_to_jumpstart_step_n;
        // the left arrow hides on the first page and the right arrow on the last.
        for (int step = 1; step <= 7; step++) {
            assertEquals("Step " + step, text(guide, R.id.textViewStep));
            assertEquals(string("label_how_to_jumpstart_step_" + step), text(guide, R.id.textViewInstruction));
            assertEquals(step > 1, left.getVisibility() == View.VISIBLE);
            assertEquals(step < 7, right.getVisibility() == View.VISIBLE);
            if (step < 7) {
                right.performClick();
                idle(1000);
            }
        }
        // From step 7, the left arrow goes back one page to step 6.
        left.performClick();
        idle(1000);
        assertEquals("Step 6", text(guide, R.id.textViewStep));

        // The guide's battery request takes the same route to MainActivity as the light dialog's
        // requests.
        guide.findViewById(R.id.btnRequestBattery).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("DisplayChooseVehicle", false));
    }

    private void assertReminder(int title, int months) {
        // The begin time is taken during the click, so it must lie between now plus months
        // measured just before and just after it.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, months);
        shown().getView().findViewById(R.id.btnSetReminder).performClick();
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MONTH, months);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, started.getData());
        assertEquals(activity.getString(title), started.getStringExtra(CalendarContract.Events.TITLE));
        long begin = started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertTrue(begin >= from.getTimeInMillis() && begin <= to.getTimeInMillis());
        // The event lasts exactly one hour, 3600000 ms after its begin.
        assertEquals(begin + 3600000, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // A default of -1 makes a missing availability extra fail the check.
        assertEquals(CalendarContract.Events.AVAILABILITY_BUSY,
                started.getIntExtra(CalendarContract.Events.AVAILABILITY, -1));
    }

    /** Taps a resource centre entry and waits for its screen. */
    private void open(int entry, Class<? extends Fragment> screen) {
        // 3.5 s of looper time covers the transaction and its animation before the container is
        // checked; the assertion message names the expected screen.
        activity.findViewById(entry).performClick();
        idle(3500);
        assertTrue(screen.getSimpleName(), screen.isInstance(shown()));
    }

    /** Taps a dashboard icon by its light name; returns the dialog's current page. */
    private View tapLight(String name) {
        // The icon is matched anywhere in the screen's view tree by its content description, which
        // is the light name.
        View icon = findByDescription(shown().getView(), name);
        assertNotNull(name, icon);
        icon.performClick();
        idle(300);
        DialogFragment dialog = dialog();
        assertNotNull(name, dialog);
        // A ViewPager's child order need not follow page positions, so the page shown is the child
        // whose left edge equals the pager's scroll offset; the current item index only goes into
        // the failure message.
        ViewPager pager = dialog.getView().findViewById(R.id.viewPager);
        int item = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page shown at " + item);
    }

    private void tapGridItem(int position) {
        // Holders exist only for laid-out rows, so the position must be on screen; the 1.5 s idle
        // lets the next screen open.
        RecyclerView grid = shown().getView().findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1500);
    }

    private static View findByDescription(View view, String description) {
        // Searches depth-first, checking a view before its children, and returns the first match
        // or null; contentEquals compares the CharSequence description by content.
        if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private DialogFragment dialog() {
        // Found by the tag it is shown under; null when no dialog is open, which the tests use to
        // check dismissal.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CarDashboardLightDialog");
    }

    private Fragment shown() {
        // The fragment currently in the activity's container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String string(String name) {
        // Looks up a string by its resource name; an unknown name yields ID 0, for which getString
        // throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's tasks due in the next ms, moving the clock on (animations, delayed posts). */
    private static void idle(long ms) {
        // Under Robolectric's paused looper, posted work runs only when idled; idleFor moves the
        // clock on by ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
