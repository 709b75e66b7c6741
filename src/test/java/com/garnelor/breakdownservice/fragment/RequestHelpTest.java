/*
 * Walks the help request under Robolectric from the home screen through vehicle, breakdown type,
 * map location, service and confirmation, and then checks the job the server recorded. setUp
 * clears any earlier session, signs in with one car and reports a GPS fix at KLCC, so every flow
 * starts from that place and address. The until() loop advances the main looper's clock and sleeps
 * briefly until a condition holds. The view helpers always search the fragment currently shown, so
 * a wait on the screen type must come before reading its views. After Confirm the activity
 * finishes, and pendingJob() and jobDetail() query the server through the app's own job web
 * service to check what was stored.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.BranchOperatingHours;
import com.garnelor.breakdownservice.model.ConsumerRegistrationRequest;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.model.PendingJobDetail;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** Requesting help: breakdown type, place on the map, service, battery or tow destination, confirmation. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelpTest {

    /**
     * Breakdown place for every test: setUp reports it as the device's fix, and the tests expect
     * the map centred here and KLCC_ADDRESS shown.
     */
    private static final LatLng KLCC = new LatLng(3.1579, 101.7116);
    private static final String KLCC_ADDRESS = "Jalan Ampang, Kuala Lumpur City Centre, 50450 Kuala Lumpur, Malaysia";

    /**
     * Kept so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Signed-in user; its id is used to fetch the server's pending jobs, and it is part of the
     * referral code.
     */
    private UserInfo user;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Drops any session left from an earlier test before signing in again.
        UserSession.unregister(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two fixed digits, then nanoTime modulo 10,000,000 (up to seven digits), so the phone
        // varies from run to run.
        user = TestSupport.signIn("Aina Rahman", "13" + (System.nanoTime() % 10000000),
                new Vehicle("Perodua", "Myvi", "2018", "WAA 1234"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(KLCC.latitude);
        here.setLongitude(KLCC.longitude);
        here.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow location manager, so the app sees the device at
        // KLCC.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        until("home", () -> screen() instanceof RescueMeFragment);
    }

    /** Idles the main looper, moving its clock on, until the condition holds (at most about 15 s). */
    private static void until(String what, BooleanSupplier done) {
        // Each pass moves the looper's clock on 200 ms and sleeps 30 ms of real time, which lets
        // work on other threads post its results. 300 passes give at most 60 s of looper time and
        // about 9 s of sleep.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more after the loop, so a condition met on the last pass still passes.
        assertTrue("timed out waiting for: " + what, done.getAsBoolean());
    }

    private Fragment screen() {
        return activity.getCurrentFragment();
    }

    /**
     * Searches only the current fragment's view, so it returns null for an id the shown screen
     * lacks.
     */
    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idles the main looper after the click, so work the click posted has run before the next
     * step.
     */
    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Home, "Rescue me", the car, the breakdown type; waits for the address of the place on the map. */
    private void openLocation(int typeTile) {
        // The path always takes the first car row.
        click(R.id.btnRescueMe);
        until("cars", () -> screen() instanceof ChooseVehicleFragment);
        ((ViewGroup) view(R.id.layoutVehicleList)).getChildAt(0).performClick();
        until("breakdown types", () -> screen() instanceof BreakdownTypeFragment);
        click(typeTile);
        until("address", () -> screen() instanceof BreakdownLocationFragment && view(R.id.buttonNext).isEnabled());
    }

    /** Clicks the i-th row of a service screen (BaseBreakdownServiceFragment). */
    private void chooseService(int i) {
        ((ViewGroup) view(R.id.layoutTypes)).getChildAt(i).performClick();
    }

    /** The confirmation screen once the server's price is shown. */
    private void awaitPrice(String price) {
        until("price " + price, () -> screen() instanceof BreakdownServiceConfirmationFragment
                && price.equals(text(R.id.textViewCosts)));
    }

    private RecyclerView list() {
        // Measuring and laying out at 1080 by 8000 pixels makes the RecyclerView create and bind
        // its rows; without a layout pass it has no children to read.
        RecyclerView list = (RecyclerView) view(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private GoogleMap map() {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.layoutMap)).getMapAsync(map::set);
        // getMapAsync answers through a callback, so the map is only available after it fires.
        until("map", () -> map.get() != null);
        return map.get();
    }

    /** A finger dragged across the map of the screen shown. */
    private void dragMap() {
        View map = screen().getChildFragmentManager().findFragmentById(R.id.layoutMap).getView();
        // Down at (100,100), a move to (160,160) 100 ms later, and up at 200 ms, all stamped from
        // the same uptime base.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160, 160, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 160, 0));
    }

    /** Drags the map, then waits for the footer to go and, with the address, to come back; the map's height then. */
    private int mapHeightAfterTheFooterReturns(View frame) {
        dragMap();
        // The wait also needs no animation on the frame, so heights are not read in the middle of
        // a transition.
        until("footer hidden", () -> view(R.id.layoutFooter).getVisibility() == View.GONE && frame.getAnimation() == null);
        until("footer back", () -> view(R.id.layoutFooter).getVisibility() == View.VISIBLE && frame.getAnimation() == null);
        // Returns the height in the frame's layout params once the footer is back; the test
        // compares it with the height measured before the drag.
        return frame.getLayoutParams().height;
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // A tolerance of 1e-4 degrees, which is roughly 11 m of latitude.
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }

    /** Clicks OK on the dialog now shown and returns its message. */
    private static String okDialog() {
        // Takes the dialog Robolectric saw shown last, so it must be called right after the step
        // that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        dialog.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Ticks the terms and presses Confirm. */
    private void confirm() {
        click(R.id.textViewIAgree);
        // Confirm is enabled only after the terms are ticked.
        assertTrue(view(R.id.btnConfirmOrder).isEnabled());
        click(R.id.btnConfirmOrder);
    }

    /** The user's newest job the server holds as pending, asked through the app's web service. */
    private PendingJobDetail pendingJob() {
        AtomicReference<PendingJobResponse> reply = new AtomicReference<>();
        // Goes straight to the server through the app's job service, not through the screens, and
        // checks a 200 return code.
        WebServiceUtils.getJobWebService(activity).getPendingJobDetails(user.getUserId(), TestSupport.into(reply));
        until("pending jobs", () -> reply.get() != null);
        assertEquals(200, reply.get().getReturnCode());
        List<PendingJobDetail> jobs = reply.get().List;
        // Takes the last entry of the list as the newest job.
        return jobs.get(jobs.size() - 1);
    }

    private JobDetailResponse jobDetail(int id) {
        AtomicReference<JobDetailResponse> reply = new AtomicReference<>();
        WebServiceUtils.getJobWebService(activity).getJobDetails(id, TestSupport.into(reply));
        return TestSupport.await(reply);
    }


    @Test
    public void newBatteryIsRequestedFromHomeToAPendingJob() {
        openLocation(R.id.layoutBattery);
        assertAt(KLCC, map().getCameraPosition().target);
        assertEquals(KLCC_ADDRESS, text(R.id.textViewAddress));
        click(R.id.buttonNext);
        until("battery services", () -> screen() instanceof BatteryServiceFragment);
        chooseService(0);
        // The wait needs both the battery screen and two rows laid out; the first row is the one
        // chosen.
        until("batteries", () -> screen() instanceof BatteryListFragment && list().getChildCount() == 2);
        View first = list().getChildAt(0);
        assertEquals("NS40ZL", ((TextView) first.findViewById(R.id.textViewModel)).getText().toString());
        assertEquals("RM 199.00", ((TextView) first.findViewById(R.id.textViewPrice)).getText().toString());

        first.findViewById(R.id.btnCheckSpecs).performClick();
        until("specs", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog specs = ShadowDialog.getLatestDialog();
        ViewGroup rows = specs.findViewById(R.id.layoutList);
        // The spec dialog has four rows, and the first is the capacity.
        assertEquals(4, rows.getChildCount());
        assertEquals("35Ah", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewDescription)).getText().toString());
        specs.findViewById(R.id.btnOK).performClick();
        first.findViewById(R.id.btnSelect).performClick();
        awaitPrice("199.00");
        // Writes the selected battery into a parcel and reads it back from the start, so fields
        // lost in the round trip would fail the checks below.
        Parcel saved = Parcel.obtain();
        activity.getSelectedBattery().writeToParcel(saved, 0);
        saved.setDataPosition(0);
        Battery restored = Battery.CREATOR.createFromParcel(saved);
        assertTrue("the chosen battery survives saved state whole", restored.IsAvailable && restored.IsDefault);
        assertEquals("NS40ZL", restored.Model);

        // The service details page shows the summary; Cancel returns to the confirmation with the
        // same price.
        click(R.id.textViewServiceDetails);
        until("summary", () -> screen() instanceof BreakdownServiceDetailFragment && "199.00".equals(text(R.id.textViewCosts)));
        assertEquals("Perodua / Myvi", ((CompoundTitleAndDescView) view(R.id.layoutVehicle)).getDescription());
        assertEquals(KLCC_ADDRESS, ((CompoundTitleAndDescView) view(R.id.layoutServiceLocation)).getDescription());
        assertEquals(View.VISIBLE, view(R.id.layoutBattery).getVisibility());
        click(R.id.btnCancel);
        awaitPrice("199.00");

        confirm();
        // Submitting the job finishes the activity, so isFinishing marks that the request went
        // through.
        until("job submitted", activity::isFinishing);
        PendingJobDetail job = pendingJob();
        assertEquals("NEW", job.Status);
        assertEquals("Battery", job.BreakdownType);
        assertEquals("NEW BATTERY", job.BreakdownService);
        assertEquals(KLCC_ADDRESS, job.BreakdownLocation);
        assertEquals(199.0, job.Charge, 0.001);
        assertEquals("NS40ZL", jobDetail(job.JobRequestID).BatteryModel);
        // The new job's id is also kept in the session as the current job.
        assertEquals(job.JobRequestID, UserSession.getInstance().getCurrentJobId());
    }

    @Test
    public void towingGoesToARecommendedWorkshopAlongARoutePricedByDistance() {
        openLocation(R.id.layoutTowing);
        click(R.id.buttonNext);
        until("towing reasons", () -> screen() instanceof TowingServiceFragment);
        // The towing screen offers four reasons, and the first is chosen.
        assertEquals(4, ((ViewGroup) view(R.id.layoutTypes)).getChildCount());
        chooseService(0);
        until("destination", () -> screen() instanceof TowingDestinationFragment && view(R.id.buttonNext).isEnabled());
        // The destination map starts with a marker at the breakdown place.
        assertAt(KLCC, map().getMarkers().get(0).getPosition());

        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.editTextSearch);
        search.requestFocus();
        search.setText("Mid Valley");
        until("predictions", () -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        // The latest popup window is the dropdown opened by showDropDown, and its content is the
        // list of predictions.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        until("picked destination", () -> text(R.id.textViewWorkShopAddress).startsWith("Mid Valley Megamall"));
        // Pausing and resuming the activity checks that the chosen destination and camera survive
        // leaving the app.
        controller.pause().resume();
        until("the map again", () -> map() != null);
        // Two more seconds of looper time let any camera move after resume settle before the
        // target is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("the destination stays after leaving the app", text(R.id.textViewWorkShopAddress).startsWith("Mid Valley Megamall"));
        assertAt(new LatLng(3.1178, 101.6776), map().getCameraPosition().target);

        click(R.id.btnRecommendWorkShop);
        assertEquals(activity.getString(R.string.workshop_disclaimer), okDialog());
        // The wait needs at least ten rows, so that index 9 exists.
        until("workshops", () -> screen() instanceof ServiceCenterListFragment && list().getChildCount() >= 10);
        View shahAlam = list().getChildAt(9);
        assertEquals("Shah Alam Section 7 Motors", ((TextView) shahAlam.findViewById(R.id.textViewLocation)).getText().toString());
        // The list shows the distance without a space ("26.7km"), while the route screen below
        // shows "26.7 km".
        assertEquals("26.7km", ((TextView) shahAlam.findViewById(R.id.textViewDistance)).getText().toString());
        shahAlam.performClick();

        until("route", () -> screen() instanceof TowingDestinationFragment && text(R.id.textViewDistance).length() > 0);
        assertEquals("Shah Alam Section 7 Motors", text(R.id.textViewWorkShopName));
        assertEquals("26.7 km", text(R.id.textViewDistance));
        // The first polyline is the drawn route; it starts at the breakdown place and ends at the
        // chosen workshop.
        List<LatLng> route = map().getPolylines().get(0).getPoints();
        assertAt(KLCC, route.get(0));
        assertAt(new LatLng(3.0733, 101.4870), route.get(route.size() - 1));
        click(R.id.buttonNext);
        // The towing price, 186.61, appears only after the route is known.
        awaitPrice("186.61");

        confirm();
        // Towing shows a disclaimer dialog on confirm, and it must be dismissed before the job is
        // sent.
        assertEquals(activity.getString(R.string.submit_job_disclaimer), okDialog());
        until("job submitted", activity::isFinishing);
        PendingJobDetail job = pendingJob();
        assertEquals("Towing", job.BreakdownType);
        assertEquals("ACCIDENT", job.BreakdownService);
        assertEquals("18 Jalan Plumbum 7/102, Seksyen 7, 40000 Shah Alam", job.TowLocation);
        assertEquals(186.61, job.Charge, 0.001);
    }

    @Test
    public void draggingTheMapHidesTheFooterAndItsReturnGivesTheMapItsHeightBack() {
        openLocation(R.id.layoutTowing);
        View frame = view(R.id.layoutMapFrame);
        // The height is taken before any drag and must be positive, so the comparison is
        // meaningful.
        int height = frame.getHeight();
        assertTrue(height > 0);
        // Runs the same check on the breakdown-place map and then on the tow-destination map.
        assertEquals("breakdown place", height, mapHeightAfterTheFooterReturns(frame));

        click(R.id.buttonNext);
        until("towing reasons", () -> screen() instanceof TowingServiceFragment);
        chooseService(0);
        until("destination", () -> screen() instanceof TowingDestinationFragment && view(R.id.buttonNext).isEnabled());
        View destinationFrame = view(R.id.layoutMapFrame);
        int mapHeight = destinationFrame.getHeight();
        assertEquals("tow destination", mapHeight, mapHeightAfterTheFooterReturns(destinationFrame));
    }

    @Test
    public void placeSearchOffersMatchingPlacesAndCurrentLocationReturns() {
        openLocation(R.id.layoutBattery);
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.editTextSearch);
        search.requestFocus();
        search.setText("Mid Valley");
        until("predictions", () -> search.getAdapter().getCount() > 0);
        // The search returns exactly one prediction, and its primary text is what the test
        // expects.
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("Mid Valley Megamall",
                ((AutocompletePrediction) search.getAdapter().getItem(0)).getPrimaryText(null).toString());
        search.showDropDown();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // Picking the prediction fills the address and moves the camera to the place, and Next
        // stays enabled.
        until("picked place", () -> text(R.id.textViewAddress).startsWith("Mid Valley Megamall, Lingkaran Syed Putra"));
        assertAt(new LatLng(3.1178, 101.6776), map().getCameraPosition().target);
        assertTrue(view(R.id.buttonNext).isEnabled());

        // The current-location icon brings both the address and the camera back to KLCC.
        click(R.id.iconCurrentLocation);
        until("current place", () -> KLCC_ADDRESS.equals(text(R.id.textViewAddress)));
        assertAt(KLCC, map().getCameraPosition().target);

        Location sea = new Location(LocationManager.GPS_PROVIDER);
        sea.setLatitude(2.8);
        sea.setLongitude(100.9);
        sea.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(sea);
        // Waits until the activity holds the new fix, so the icon click below uses it.
        until("the new fix", () -> activity.getCurrentLocation().getLatitude() == 2.8);
        click(R.id.iconCurrentLocation);
        // With no address for the place, the screen shows latitude and longitude with six
        // decimals.
        until("a place with no address", () -> "2.800000, 100.900000".equals(text(R.id.textViewAddress)));
        assertTrue(view(R.id.buttonNext).isEnabled());
    }

    /** Battery jump-start at the device's place: the confirmation with the server's RM45. */
    private void openJumpStartConfirmation() {
        openLocation(R.id.layoutBattery);
        click(R.id.buttonNext);
        until("battery services", () -> screen() instanceof BatteryServiceFragment);
        chooseService(1);
        // The jump-start service is the second row; it leads straight to the confirmation.
        awaitPrice("45.00");
    }

    private void checkPromoCode(String code) {
        ((EditText) view(R.id.editTextPromoCode)).setText(code);
        // A typed code enables the check button, which is disabled while the field is empty.
        assertTrue(view(R.id.btnCheckPromoCode).isEnabled());
        click(R.id.btnCheckPromoCode);
    }

    @Test
    public void promoCodeIsRefusedWhenInvalidAndDeductedWhenValid() {
        openJumpStartConfirmation();
        click(R.id.textViewHavePromoCode);
        assertFalse(view(R.id.btnCheckPromoCode).isEnabled());
        checkPromoCode("NOSUCHCODE");
        until("refused", () -> view(R.id.textViewInvalidCode).getVisibility() == View.VISIBLE);
        // A refused code sets no promo code, and the price stays at 45.00.
        assertNull(activity.getPromoCode());
        assertEquals("45.00", text(R.id.textViewCosts));

        // The code is typed in lower case but shown as "(BATTERY15)". It takes 6.75 off 45.00,
        // leaving 38.25.
        checkPromoCode("battery15");
        // Checking a new code hides the earlier invalid message at once.
        assertEquals(View.INVISIBLE, view(R.id.textViewInvalidCode).getVisibility());
        until("deducted", () -> "38.25".equals(text(R.id.textViewFinalEstimatedCostPC)));
        assertEquals("(BATTERY15)", text(R.id.textViewPromoCode));
        assertEquals("6.75", text(R.id.textViewPromoCodeCost));
        assertEquals("45.00", text(R.id.textViewEstimatedCostPC));

        confirm();
        until("job submitted", activity::isFinishing);
        JobDetailResponse job = jobDetail(pendingJob().JobRequestID);
        assertEquals("BATTERY15", job.PromoCode);
        assertEquals(38.25, job.Charge, 0.001);
        // The server keeps the full price as JobPrice and the discounted amount as Charge.
        assertEquals(45.0, job.JobPrice, 0.001);
    }

    @Test
    public void referralVoucherIsOfferedAndExcludesAPromoCode() throws Exception {
        ConsumerRegistrationRequest friend = new ConsumerRegistrationRequest();
        friend.CountryCode = "+60";
        // A second consumer with its own phone number, registered directly on the server.
        friend.PhoneNumber = "14" + (System.nanoTime() % 10000000);
        friend.UserName = "Friend";
        // A referral code built from the user's id credits the user, and the confirmation then
        // offers a voucher of RM 5.
        friend.ReferralCode = "AINAR" + user.getUserId();
        TestSupport.post("/v7/api/Consumer/ConsumerRegister", friend);
        openJumpStartConfirmation();
        until("voucher", () -> view(R.id.layoutAvailableVoucherView).getVisibility() == View.VISIBLE);
        assertEquals("RM 5", text(R.id.textViewVoucherAmount));

        click(R.id.textViewVoucher);
        // With the voucher chosen, asking for a promo code opens a dialog saying the two can't be
        // combined, and no promo field appears.
        click(R.id.textViewHavePromoCode);
        assertEquals(activity.getString(R.string.label_use_promocode_or_voucher_dialog),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(view(R.id.editTextPromoCode));

        confirm();
        until("job submitted", activity::isFinishing);
        JobDetailResponse job = jobDetail(pendingJob().JobRequestID);
        assertEquals(5.0, job.RewardDeduct, 0.001);
        // Charge is 45.00 less the 5.00 voucher, which is 40.00; JobPrice stays 45.00.
        assertEquals("charged less the voucher", 40.0, job.Charge, 0.001);
        assertEquals(45.0, job.JobPrice, 0.001);
    }

    /** An hour h such that h:00 to h+3:00 stays an hour clear of now, here and in Singapore. */
    private static int openingHourAwayFromNow() {
        // Hours are read both in the Asia/Singapore zone and in the JVM's zone, and the chosen
        // window must suit both.
        int sg = Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")).get(Calendar.HOUR_OF_DAY);
        int here = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int h = 1;
        // Raises h until both hours fall outside h-1 through h+3. For example, if both are 2, h=1
        // gives 0..4 and fails, and h=4 gives 3..7, which is clear, so the window is 4:00 to 7:00.
        while (!((sg < h - 1 || sg > h + 3) && (here < h - 1 || here > h + 3))) {
            h++;
        }
        return h;
    }

    private static String slot(int hour, int minute) {
        // (hour + 11) % 12 + 1 turns a 24-hour hour into 12-hour form: 0 gives "12:00 AM", 12
        // gives "12:00 PM", and 13 with minute 30 gives "1:30 PM".
        return String.format(Locale.ENGLISH, "%d:%02d %s", (hour + 11) % 12 + 1, minute, hour < 12 ? "AM" : "PM");
    }

    @Test
    public void confirmNeedsTheTermsAndAScheduleWithinOperatingHours() {
        openJumpStartConfirmation();
        // Confirm stays disabled until the terms are ticked.
        assertFalse(view(R.id.btnConfirmOrder).isEnabled());
        click(R.id.textViewTNC);
        until("terms", () -> screen() instanceof TermsAndConditionsFragment);
        // Opening the terms and returning leaves the confirmation screen in place.
        back(BreakdownServiceConfirmationFragment.class);

        // The app's operating hours are loaded first and then replaced by a single daily window
        // that now falls outside.
        OperatingHours hours = ((MyApplication) activity.getApplication()).getOperatingHours();
        until("operating hours", () -> hours.List != null);
        int h = openingHourAwayFromNow();
        BranchOperatingHours daily = new BranchOperatingHours();
        daily.Desc = "Daily " + slot(h, 0) + " - " + slot(h + 3, 0);
        daily.Mon = daily.Tue = daily.Wed = daily.Thurs = daily.Fri = daily.Sat = daily.Sun = true;
        daily.StartTime = String.format(Locale.ENGLISH, "%02d:00:00", h);
        daily.EndTime = String.format(Locale.ENGLISH, "%02d:00:00", h + 3);
        // Every weekday flag is set, so the window applies on whichever day the test runs.
        hours.initOperatingHours(Collections.singletonList(daily));
        confirm();
        // Confirming outside the hours opens a dialog that quotes the window's description, and a
        // warning stays on the screen.
        assertTrue(okDialog().contains(daily.Desc));
        assertEquals(View.VISIBLE, view(R.id.layoutOperatingHoursWarningView).getVisibility());

        click(R.id.textViewScheduleDateTimeButton);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime()), text(R.id.textViewScheduleDate));
        // The schedule opens on tomorrow's date at the window's opening time.
        assertEquals(slot(h, 0), text(R.id.textViewScheduleTime));

        click(R.id.textViewScheduleDate);
        until("date picker", () -> activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        day.add(Calendar.DATE, 1);
        // Selects the day after tomorrow on the picker and presses its OK.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime()), text(R.id.textViewScheduleDate));

        click(R.id.textViewScheduleTime);
        Spinner times = (Spinner) view(R.id.spinnerScheduleTime);
        // Eight entries: position 1 is the opening time, and positions 1 to 7 step by half an hour
        // up to closing. So position 4 is h+1:30 (1 is h:00, 2 is h:30, 3 is h+1:00).
        assertEquals(8, times.getCount());
        assertEquals(slot(h, 0), times.getItemAtPosition(1));
        assertEquals(slot(h + 3, 0), times.getItemAtPosition(7));
        times.setSelection(4);
        until("time slot", () -> slot(h + 1, 30).equals(text(R.id.textViewScheduleTime)));

        click(R.id.btnConfirmOrder);
        until("job submitted", activity::isFinishing);
        PendingJobDetail job = pendingJob();
        assertEquals("SCHEDULED", job.Status);
        day.set(Calendar.HOUR_OF_DAY, h + 1);
        day.set(Calendar.MINUTE, 30);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        // The stored schedule is compared to the minute: two days ahead at h+1:30 local time.
        assertEquals(minutes.format(day.getTime()), minutes.format(job.ScheduledTimestamp));
    }

    private void back(Class<? extends Fragment> to) {
        // System back, then a wait until the expected screen is shown.
        activity.onBackPressed();
        until("back to " + to.getSimpleName(), () -> to.isInstance(screen()));
    }

    @Test
    public void eachServiceTakesItsOwnWayToAServerPrice() {
        openLocation(R.id.layoutBattery);
        click(R.id.buttonNext);
        until("battery services", () -> screen() instanceof BatteryServiceFragment);
        chooseService(1);
        awaitPrice("45.00");
        // The jump-start description combines the battery label and the jump-start label.
        assertEquals(activity.getString(R.string.label_battery) + " - " + activity.getString(R.string.label_need_jump_start),
                ((CompoundTitleAndDescView) view(R.id.layoutRequestService)).getDescription());
        back(BatteryServiceFragment.class);
        back(BreakdownLocationFragment.class);
        back(BreakdownTypeFragment.class);

        click(R.id.layoutTyre);
        until("address", () -> screen() instanceof BreakdownLocationFragment && view(R.id.buttonNext).isEnabled());
        click(R.id.buttonNext);
        until("tyre services", () -> screen() instanceof TyreServiceFragment);
        chooseService(0);
        awaitPrice("40.00");
        back(TyreServiceFragment.class);
        // The second tyre service leads to the tow destination instead of a price.
        chooseService(1);
        until("tow destination", () -> screen() instanceof TowingDestinationFragment);
        back(TyreServiceFragment.class);
        back(BreakdownLocationFragment.class);
        back(BreakdownTypeFragment.class);

        click(R.id.layoutNotSure);
        until("address", () -> screen() instanceof BreakdownLocationFragment && view(R.id.buttonNext).isEnabled());
        click(R.id.buttonNext);
        // "Not sure" skips the service screen and goes straight to a confirmation. There the 50.00
        // estimate carries a fuel-delivery discount down to 45.00.
        until("fuel discount", () -> screen() instanceof BreakdownServiceConfirmationFragment
                && "45.00".equals(text(R.id.textViewFinalEstimatedCostPC)));
        assertEquals("50.00", text(R.id.textViewEstimatedCostPC));
        assertEquals("Fuel delivery discount", text(R.id.textViewPromoCodeHeader));
    }
}
