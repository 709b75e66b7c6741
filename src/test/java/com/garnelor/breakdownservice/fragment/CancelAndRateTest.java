/*
 * Drives MainActivity through cancelling a searching job and rating the mechanic of a completed
 * job, and checks both the dialogs shown and what the job web service then reports for that job.
 * Each test signs in a consumer with a car through FollowJobTest, inserts a job, starts
 * MainActivity with a saved user state, and reads the job back through detail. Every test assigns
 * controller, which close tears down after it. The "neverRate" preference is removed before each
 * test, so every test begins with that key absent.
 */
package com.garnelor.breakdownservice.fragment;

import static com.garnelor.breakdownservice.fragment.FollowJobTest.dialog;
import static com.garnelor.breakdownservice.fragment.FollowJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Cancelling a job with a reason, and rating the mechanic once the job is done. */
@RunWith(RobolectricTestRunner.class)
public class CancelAndRateTest {

    /**
     * The signed-in consumer from signIn; insertJob stores new jobs under this user.
     */
    private UserInfo user;
    /**
     * Set by each test when it inserts its job, and read by the detail checks.
     */
    private int jobId;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() {
        user = FollowJobTest.signInWithCar();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.garnelor.breakdownservice", Context.MODE_PRIVATE).edit().remove("neverRate").commit();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelJobWithAReason() throws Exception {
        // A null scheduled time gives an immediate job, so starting in state 2 opens the searching
        // screen rather than the scheduled one.
        jobId = FollowJobTest.insertJob(user, null);
        controller = FollowJobTest.start(2, jobId);
        MainActivity activity = controller.get();
        TestSupport.idleUntil("searching screen", () -> activity.getCurrentFragment() instanceof MechanicSearchingFragment);
        activity.getCurrentFragment().getView().findViewById(R.id.textViewCancel).performClick();
        // Cancelling takes two dialogs: a yes/no confirmation, then a form that asks for a reason.
        TestSupport.idleUntil("are you sure", () -> dialog(activity, "CancelJobDialog") != null);
        dialog(activity, "CancelJobDialog").getView().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("reason form", () -> dialog(activity, "CancelJobConfirmationDialog") != null);
        View form = dialog(activity, "CancelJobConfirmationDialog").getView();

        ((EditText) form.findViewById(R.id.editTextComment)).setText("   ");
        form.findViewById(R.id.btnSubmit).performClick();
        // The toast and the server check read state after the click, so the looper runs briefly
        // before they are asserted.
        TestSupport.idleFor(300);
        assertEquals("Please tell us why you are cancelling.", ShadowToast.getTextOfLatestToast());
        assertEquals("NEW", detail(jobId).Status);

        ((EditText) form.findViewById(R.id.editTextComment)).setText("Found help nearby");
        form.findViewById(R.id.btnSubmit).performClick();
        // A successful cancel clears the session's job id to -1 and its state to 0, starts
        // MainActivity again, and stores the status "REJECT_CUSTOMER" with the typed reason as the
        // remark.
        TestSupport.idleUntil("cancelled", () -> UserSession.getInstance().getCurrentJobId() == -1);
        assertEquals(0, UserSession.getInstance().getCurrentUserState());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        JobDetailResponse job = detail(jobId);
        assertEquals("REJECT_CUSTOMER", job.Status);
        assertEquals("Found help nearby", job.CancelledRemark);
    }

    @Test
    public void rateTheMechanic() throws Exception {
        View form = completedJobFeedback();
        // The sign-out dialog is opened and declined before the rating, so the later back-key
        // check runs after another dialog has been shown and closed.
        controller.get().confirmSignOut(); // asked and declined first: its back-key handling stays its own
        TestSupport.idleUntil("sign out?", () -> dialog(controller.get(), "UnregisterAlertDialog") != null);
        dialog(controller.get(), "UnregisterAlertDialog").getView().findViewById(R.id.btnNo).performClick();

        // Submitting without any stars is refused with a toast, and the server rating stays 0.
        form.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleFor(300);
        assertEquals("Please rate the service first.", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, detail(jobId).Rating, 0f);

        ((ViewGroup) form.findViewById(R.id.ratingBar)).getChildAt(3).performClick();
        ((EditText) form.findViewById(R.id.editTextComment)).setText("Quick and friendly");
        // The rating bar's child at index 3 is the fourth star, so the job is stored with rating
        // 4. Four stars lead to the app-rating prompt, while three stars in the next test do not.
        form.findViewById(R.id.btnSubmit).performClick();
        MainActivity activity = controller.get();
        TestSupport.idleUntil("app rating prompt", () -> dialog(activity, "AppRatingDialog") != null);
        assertEquals("Glad you liked our service! Would you rate our app in the store?",
                text(dialog(activity, "AppRatingDialog").getView(), R.id.message));
        Dialog prompt = dialog(activity, "AppRatingDialog").getDialog();
        // A full back press is sent as a key down followed by a key up, and the prompt must still
        // be showing afterwards.
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idleFor(100);
        assertTrue("back does not close the prompt", prompt.isShowing());
        JobDetailResponse job = detail(jobId);
        assertEquals(4f, job.Rating, 0f);
        assertEquals("Quick and friendly", job.Comment);
        // After the rating is sent, the session returns to user state 0.
        assertEquals(0, UserSession.getInstance().getCurrentUserState());
    }

    @Test
    public void belowFourStarsThanksWithoutAppRating() throws Exception {
        View form = completedJobFeedback();
        ((ViewGroup) form.findViewById(R.id.ratingBar)).getChildAt(2).performClick();
        form.findViewById(R.id.btnSubmit).performClick();
        MainActivity activity = controller.get();
        TestSupport.idleUntil("thanks", () -> dialog(activity, "Dialog_SubmitFeedbackSuccess") != null);
        assertEquals("Thank you!", ((TextView) dialog(activity, "Dialog_SubmitFeedbackSuccess").getDialog().findViewById(R.id.title)).getText().toString());
        assertNull(dialog(activity, "AppRatingDialog"));
        assertEquals(3f, detail(jobId).Rating, 0f);
    }

    @Test
    public void ratingAnsweredWhileTheAppIsAwayLeavesNoSpinner() throws Exception {
        View form = completedJobFeedback();
        ((ViewGroup) form.findViewById(R.id.ratingBar)).getChildAt(2).performClick();
        form.findViewById(R.id.btnSubmit).performClick();
        // The activity is paused right after submitting, so the server's reply comes back while it
        // is paused. After resuming, no ProgressDialog may still be showing.
        controller.pause();
        TestSupport.idleFor(1000);
        assertEquals(3f, detail(jobId).Rating, 0f);
        controller.resume();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    /** The rating form the pending job screen opens for a job the mechanic has completed. */
    private View completedJobFeedback() throws Exception {
        // The job is assigned to mechanic 503 and marked "COMPLETED" on the server before
        // MainActivity starts in state 4. On start, the activity opens the feedback dialog under
        // the tag "dialog".
        jobId = FollowJobTest.insertJob(user, null);
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 503));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", "COMPLETED"));
        controller = FollowJobTest.start(4, jobId);
        MainActivity activity = controller.get();
        TestSupport.idleUntil("rating form", () -> dialog(activity, "dialog") instanceof DriverFeedbackDialogFragment);
        View form = dialog(activity, "dialog").getView();
        assertEquals("Suresh a/l Raman", text(form, R.id.textViewDriverName));
        return form;
    }

    /**
     * Fetches the job through the app's own JobWebService. TestSupport.into puts the reply into
     * the AtomicReference, and TestSupport.await returns it.
     */
    private static JobDetailResponse detail(int jobId) {
        AtomicReference<JobDetailResponse> reply = new AtomicReference<>();
        WebServiceUtils.getJobWebService(RuntimeEnvironment.getApplication()).getJobDetails(jobId, TestSupport.into(reply));
        return TestSupport.await(reply);
    }
}
