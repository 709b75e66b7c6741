/*
 * Drives MainActivity through the life of a battery jump-start job: the searching screen and its
 * questionnaire, status updates sent as pushes, a scheduled job, the mechanic's card with map
 * tracking and a call, and the mapping from server job status to session user state. Jobs are
 * inserted through the app's JobWebService, and server-side changes are made with
 * TestSupport.post. Pushes go straight to MyFirebaseMessagingService.onMessageReceived.
 * MainActivity is always built through start, which first writes the user state and job id into
 * UserSession and saves them. The static helpers are shared with CancelAndRateTest.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.MyFirebaseMessagingService;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.JobRequestIDResponse;
import com.garnelor.breakdownservice.model.JobRequestInput;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Following a job: searching, questionnaire, scheduled job, the mechanic's card, tracking, call, pushed updates. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobTest {

    /**
     * The latitude and longitude of the breakdown: insertJob stores them as the job's location,
     * and km measures distances from this point.
     */
    private static final double[] BREAKDOWN = {3.1579, 101.7116};

    private Context context;
    private UserInfo user;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        user = signInWithCar();
    }

    /** A consumer with a car, signed in as SplashActivity leaves a returning user; location allowed. */
    static UserInfo signInWithCar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Unlike the other tests, nanoTime is not divided by 1000 here: "13" is followed by the
        // last seven or fewer digits of the raw value.
        return TestSupport.signIn("Follow Tester", "13" + (System.nanoTime() % 10000000), new Vehicle("Perodua", "Myvi", "2018", "WAA 1234"));
    }

    @After
    public void close() {
        // The controller can already be null, because pendingJobTracksTheMechanic clears it itself
        // and stateOnStart calls close before each start.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void searchingQuestionnaireAndPushedUpdates() throws Exception {
        int jobId = insertJob(null);
        MainActivity activity = resume(2, jobId);
        // The searching fragment can show before the job details arrive, so the wait also needs
        // the service type to be filled in.
        TestSupport.idleUntil("searching screen", () -> activity.getCurrentFragment() instanceof MechanicSearchingFragment
                && text(activity, R.id.textViewServiceType).length() > 0);
        assertEquals("We are on it!", text(activity, R.id.textViewJobState));
        // The stored type "Battery" and service "JUMPSTART" are shown as this one line.
        assertEquals("Battery - I need a jump-start", text(activity, R.id.textViewServiceType));

        View offer = activity.getCurrentFragment().getView().findViewById(R.id.layoutQuestionnaire);
        TestSupport.idleUntil("questionnaire offered", () -> offer.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 1 s of boot are dropped
        offer.performClick();
        // There are three questions, each titled "n of 3" and each answered with its first option.
        // Question 1 is also checked for its wording and its first option.
        for (int n = 1; n <= 3; n++) {
            final int number = n;
            TestSupport.idleUntil("question " + n, () -> dialog(activity, "submitQuestionnaire") != null
                    && text(dialog(activity, "submitQuestionnaire").getView(), R.id.title).contains(number + " of 3"));
            View question = dialog(activity, "submitQuestionnaire").getView();
            if (n == 1) {
                assertEquals("Where is your car right now?", text(question, R.id.message));
                assertEquals("Searching for a mechanic", text(question, R.id.textViewStatusName));
                assertEquals("On The Road Side", text(((ViewGroup) question.findViewById(R.id.layoutSelections)).getChildAt(0), R.id.textViewTitle));
            }
            ((ViewGroup) question.findViewById(R.id.layoutSelections)).getChildAt(0).performClick();
        }
        TestSupport.idleUntil("thanks", () -> dialog(activity, "Dialog_SubmitQuestionnaireSuccess") != null);
        // Finishing the questionnaire hides the offer on the searching screen.
        assertEquals(View.GONE, offer.getVisibility());

        // The server is given mechanic 501 before the push, so the app finds the assignment when
        // it reloads the job.
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 501));
        push("ASSIGNED", jobId);
        TestSupport.idleUntil("assigned", () -> text(activity, R.id.textViewJobState).equals("Almost there!"));
        assertEquals("A technician has been found and is getting ready.", text(activity, R.id.textViewJobStateDesc));

        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "ACCEPTED"));
        push("ACCEPTED", jobId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the card follows 2 s after "accepted"
        TestSupport.idleUntil("mechanic's card", () -> activity.getCurrentFragment() instanceof PendingJobFragment
                && text(activity, R.id.textViewName).length() > 0);
        assertEquals("Ahmad Faizal bin Rahman", text(activity, R.id.textViewName));
    }

    @Test
    public void scheduledJob() throws Exception {
        // The scheduled time is two days ahead at 10:30:00. It is sent as a local ISO date-time
        // without a zone and also placed in the session.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 2);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        int jobId = insertJob(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(at.getTime()));
        UserSession.getInstance().setScheduledTime(at.getTime());
        MainActivity activity = resume(12, jobId);
        TestSupport.idleUntil("scheduled screen", () -> activity.getCurrentFragment() instanceof ScheduledJobFragment
                && text(activity, R.id.textViewJobStateDesc).startsWith("Your job"));
        assertEquals("See you soon!", text(activity, R.id.textViewJobState));
        // The description reads, for job 42 on 7 Mar 2031: "Your job #42 is scheduled for 10:30
        // AM, 07 Mar 2031."
        assertEquals("Your job #" + jobId + " is scheduled for 10:30 AM, "
                + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(at.getTime()) + ".",
                text(activity, R.id.textViewJobStateDesc));
    }

    @Test
    public void pendingJobTracksTheMechanic() throws Exception {
        int jobId = insertJob(null);
        // With the job assigned and accepted before start, state 3 opens the mechanic's card
        // directly.
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 501));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "ACCEPTED"));
        MainActivity activity = resume(3, jobId);
        TestSupport.idleUntil("mechanic's card", () -> activity.getCurrentFragment() instanceof PendingJobFragment
                && text(activity, R.id.textViewName).length() > 0);
        assertEquals("Ahmad Faizal bin Rahman", text(activity, R.id.textViewName));
        assertEquals("WXY 1234", text(activity, R.id.textViewPlateNumber));
        assertEquals("Toyota Hiace", text(activity, R.id.textViewCarType));
        ViewPager slides = activity.getCurrentFragment().getView().findViewById(R.id.viewPager);
        TestSupport.idleUntil("slideshow", () -> slides.getAdapter() != null);
        // The slideshow on the card has three pages.
        assertEquals(3, slides.getAdapter().getCount());

        Marker car = carMarker(activity, null);
        // An ETA title is digits followed by "MIN" or "MINS", such as "1 MIN" or "12 MINS".
        assertTrue(car.getTitle(), car.getTitle().matches("\\d+ MINS?"));
        double before = km(car.getPosition());
        // The marker must be closer to the breakdown than the point 3.1390, 101.6869, which is
        // about 3.5 km from it by km.
        assertTrue("mechanic left the base", before < km(new LatLng(3.1390, 101.6869)));
        // Pausing and resuming redraws the marker. The old position is passed as the one to skip,
        // so the marker found has moved.
        controller.pause().resume();
        Marker moved = carMarker(activity, car.getPosition());
        assertTrue("mechanic came nearer", km(moved.getPosition()) < before);

        // Registers an activity that handles ACTION_DIAL with the "tel" scheme, so the call intent
        // can resolve.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("dialer", "dialer.Dial"));
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("dialer", "dialer.Dial"), dial);
        activity.getCurrentFragment().getView().findViewById(R.id.iconCallDriver).performClick();
        TestSupport.idleUntil("call dialog", () -> dialog(activity, "CallForHelpDialog") != null);
        assertEquals("Do you want to call the technician?", text(dialog(activity, "CallForHelpDialog").getView(), R.id.message));
        dialog(activity, "CallForHelpDialog").getView().findViewById(R.id.btnYes).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the number as a "tel:" URI.
        assertEquals("tel:+60 3-4000 2001", call.getDataString());

        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "COMPLETED"));
        push("COMPLETED", jobId);
        TestSupport.idleUntil("rating dialog", () -> dialog(activity, "dialog") instanceof DriverFeedbackDialogFragment);
        assertEquals("Ahmad Faizal bin Rahman", text(dialog(activity, "dialog").getView(), R.id.textViewDriverName));

        // The camera is moved to 3.15, 101.7 at zoom 15 before the app leaves for the call. The
        // saved map state must then hold exactly that zoom and latitude.
        map((PendingJobFragment) activity.getCurrentFragment()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(3.15, 101.7), 15f));
        shadowOf(activity).clickMenuItem(R.id.action_call_us); // the map's place is kept for the return from the call
        controller.pause().stop().destroy();
        controller = null;
        // The key is built from Class.toString, so it is "class " plus the full class name, then
        // ".MapState".
        String kept = PreferenceManager.getDefaultSharedPreferences(context).getString(PendingJobFragment.class + ".MapState", "");
        assertTrue(kept, kept.contains("\"Zoom\":15.0") && kept.contains("\"Latitude\":3.15"));
    }

    /**
     * Maps server state to user state: a new job gives 2, mechanic 502 gives 11, mechanic 501
     * gives 5, ACCEPTED gives 3, COMPLETED gives 4, REJECT_SYS_ADMIN gives 9, ARCHIVE and
     * REJECT_CUSTOMER give 0, and a scheduled job gives 12. A starting job id of -1 makes the app
     * find the user's job itself, and it stores the id it finds.
     */
    @Test
    public void jobStatusMapping() throws Exception {
        int jobId = insertJob(null);
        assertEquals(2, stateOnStart(-1, 0));
        assertEquals(jobId, UserSession.getInstance().getCurrentJobId());
        assertEquals(2, stateOnStart(jobId, 0));
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 502));
        assertEquals(11, stateOnStart(-1, 0));
        assertEquals(11, stateOnStart(jobId, 0));
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 501));
        assertEquals(5, stateOnStart(-1, 0));
        assertEquals(5, stateOnStart(jobId, 0));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "ACCEPTED"));
        assertEquals(3, stateOnStart(-1, 0));
        assertEquals(3, stateOnStart(jobId, 0));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "COMPLETED"));
        assertEquals(4, stateOnStart(jobId, 0));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "REJECT_SYS_ADMIN"));
        assertEquals(9, stateOnStart(jobId, 0));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "ARCHIVE"));
        // stateOnStart waits for the state to differ from the one it started with, so the expected
        // 0 needs a start state of 2.
        assertEquals(0, stateOnStart(jobId, 2));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "REJECT_CUSTOMER"));
        assertEquals(0, stateOnStart(jobId, 2));
        // A job cancelled by the customer clears the session's job id to -1.
        assertEquals(-1, UserSession.getInstance().getCurrentJobId());

        String at = "2031-05-04T09:15:00";
        int scheduled = insertJob(at);
        assertEquals(12, stateOnStart(-1, 0));
        assertEquals(MiscUtils.parseDateTime(at), UserSession.getInstance().getScheduledTime());
        // Clearing the scheduled time shows that starting with the job id restores it from the
        // server.
        UserSession.getInstance().setScheduledTime(null);
        assertEquals(12, stateOnStart(scheduled, 0));
        assertEquals(MiscUtils.parseDateTime(at), UserSession.getInstance().getScheduledTime());
    }

    /** The user state once MainActivity, started with the given job id and state, has asked the server. */
    private int stateOnStart(int jobId, int state) {
        // Tears down any running activity first, so only one MainActivity at a time reacts to the
        // session.
        close();
        controller = start(state, jobId);
        // The caller's start state must differ from the expected result, or this wait never ends.
        TestSupport.idleUntil("job status applied", () -> UserSession.getInstance().getCurrentUserState() != state);
        return UserSession.getInstance().getCurrentUserState();
    }

    /** The car marker once it is drawn away from the given place, with its ETA. */
    private Marker carMarker(MainActivity activity, LatLng not) {
        // Takes a marker whose title contains a digit (the ETA) and whose position is not the one
        // given. When several match, the last one wins. A null position excludes nothing.
        AtomicReference<Marker> found = new AtomicReference<>();
        TestSupport.idleUntil("car on the map", () -> {
            GoogleMap map = map((PendingJobFragment) activity.getCurrentFragment());
            if (map != null) {
                for (Marker m : map.getMarkers()) {
                    if (m.getTitle() != null && m.getTitle().matches(".*\\d.*") && !m.getPosition().equals(not)) {
                        found.set(m);
                    }
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Gets the map through getMapAsync, giving the callback 100 ms of looper time to run. Returns
     * null when the fragment has no map fragment yet or the callback has not run.
     */
    private static GoogleMap map(PendingJobFragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        if (fragment.mapFragment != null) {
            fragment.mapFragment.getMapAsync(map::set);
            TestSupport.idleFor(100);
        }
        return map.get();
    }

    /**
     * Haversine distance in km from the breakdown point, with a mean Earth radius of 6371.0088 km.
     * For 3.1390, 101.6869: dLat is 0.0189°, about 2.10 km, and dLng is 0.0247°, about 2.74 km,
     * which gives about 3.46 km.
     */
    private static double km(LatLng at) {
        double dLat = Math.toRadians(BREAKDOWN[0] - at.latitude), dLng = Math.toRadians(BREAKDOWN[1] - at.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(at.latitude))
                * Math.cos(Math.toRadians(BREAKDOWN[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
    }

    /** Starts MainActivity with the session's state and job id as SplashActivity leaves them. */
    private MainActivity resume(int state, int jobId) {
        controller = start(state, jobId);
        return controller.get();
    }

    static ActivityController<MainActivity> start(int state, int jobId) {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi"); // a phone's map fits the route with padding
        UserSession.getInstance().setCurrentUserState(state);
        UserSession.getInstance().setCurrentJobId(jobId);
        // The session is saved before the activity is built, so MainActivity starts with this
        // state and job id already stored.
        UserSession.save(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.getCurrentFragment().getView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static DialogFragment dialog(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns only a DialogFragment that is added and showing its dialog, and null otherwise.
        // Callers can therefore wait for a dialog to appear or assert that it is absent.
        return f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    private int insertJob(String scheduled) {
        return insertJob(user, scheduled);
    }

    /** A battery jump-start job of the user's car, stored through the app's JobWebService. */
    static int insertJob(UserInfo user, String scheduled) {
        JobRequestInput input = new JobRequestInput();
        input.ConsumerInfo = user;
        // Uses the session's first vehicle, so a user must be signed in with a car first.
        input.VehicleInfo = UserSession.getInstance().getVehicleList().get(0);
        input.BreakdownLocation = "Jalan Ampang, Kuala Lumpur";
        input.BreakdownLocationLat = BREAKDOWN[0];
        input.BreakdownLocationLng = BREAKDOWN[1];
        input.BreakdownType = "Battery";
        input.BreakdownService = "JUMPSTART";
        input.Charge = "80.00";
        // A null timestamp gives an immediate job, and a date-time string gives a scheduled one.
        input.ScheduledTimestamp = scheduled;
        input.SubmittedSource = "ANDROID";
        AtomicReference<JobRequestIDResponse> reply = new AtomicReference<>();
        WebServiceUtils.getJobWebService(RuntimeEnvironment.getApplication()).submitJobRequest(input, TestSupport.into(reply));
        TestSupport.idleUntil("InsertJobRequest", () -> reply.get() != null);
        // Any return code other than 200 fails the test here instead of handing back a job id that
        // is not valid.
        assertEquals(200, reply.get().getReturnCode());
        return reply.get().JobRequestID;
    }

    /** A push from the jobs server, as Firebase hands it to the app's messaging service. */
    private void push(String status, int jobId) {
        // The data map sends the user id, status and job id as strings. A new service instance is
        // created for each push.
        Map<String, String> data = new HashMap<>();
        data.put("userId", String.valueOf(user.getUserId()));
        data.put("jobStatus", status);
        data.put("jobId", String.valueOf(jobId));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }
}
