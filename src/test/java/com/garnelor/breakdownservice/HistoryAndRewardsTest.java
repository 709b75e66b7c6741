/*
 * Robolectric tests of the job history and rewards screens against the test server. The helpers
 * act for parties other than the app user: newJob submits a job through the app's own web-service
 * client, setStatus posts the dispatcher's assignment and the job status, and register signs a
 * friend up with an invite code. Each test signs in a new user with a clock-based phone number and
 * builds the activity. It then polls through TestSupport until the server's data shows on screen,
 * and drives clicks while checking texts, flipper children and started intents.
 */
package com.garnelor.breakdownservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.fragment.JobDetailsFragment;
import com.garnelor.breakdownservice.fragment.RewardTermsAndConditionsFragment;
import com.garnelor.breakdownservice.model.JobRequestIDResponse;
import com.garnelor.breakdownservice.model.JobRequestInput;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;
import com.garnelor.breakdownservice.view.RatingBarView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** Job history (pages, details, rating, receipt) and rewards (invite code, stamps, vouchers, rewards T&C). */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndRewardsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Vehicle car = new Vehicle("Perodua", "Myvi", "2018", "WHY 1234");

    @Test
    public void pastJobOpensItsDetailsIsRatedAndItsReceiptDownloads() throws Exception {
        // A completed job charged RM 120.00 is the only row this new user's history should hold.
        int jobId = newJob(TestSupport.signIn("Hana History", phone(), car), "120.00");
        setStatus(jobId, "COMPLETED");

        JobHistoryActivity activity = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil("the history row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // Only the date part is compared, since the job's time differs from the time of the check;
        // the English locale fixes the month name.
        assertTrue(text(row, R.id.textViewDateTime).startsWith(new SimpleDateFormat("dd MMM yyyy, ", Locale.ENGLISH).format(new Date())));
        assertEquals("Battery", text(row, R.id.textViewServiceType));
        assertEquals("RM 120.00", text(row, R.id.textViewCharges));
        // In the row's flipper, child 1 marks a completed job still to be rated, child 2 a rated
        // one and child 0 a cancelled one, as the later checks expect.
        assertEquals("rate now", 1, flipper(row).getDisplayedChild());
        // Non-zero widths show the texts were laid out on screen, not just set.
        assertTrue("date and charges laid out beside the status", row.findViewById(R.id.textViewDateTime).getWidth() > 0
                && row.findViewById(R.id.textViewCharges).getWidth() > 0);

        row.performClick();
        // Waits until the details fragment is current and its content container is visible.
        TestSupport.idleUntil("the job details", () -> activity.getCurrentFragment() instanceof JobDetailsFragment
                && activity.findViewById(R.id.layoutContainer).getVisibility() == View.VISIBLE);
        assertEquals("Completed", ((CompoundTitleAndDescView) activity.findViewById(R.id.layoutJobStatus)).getDescription());
        assertEquals("RM 120.00", text(activity, R.id.textViewCharges));

        ((RatingBarView) activity.findViewById(R.id.ratingBar)).getChildAt(2).performClick();
        ((EditText) activity.findViewById(R.id.editTextComment)).setText("Quick and friendly");
        // Submits the third star clicked above with the typed comment. The switcher moving to
        // child 1 and the success dialog's tag show that the rating was accepted.
        activity.findViewById(R.id.btnSubmit).performClick();
        ViewAnimator switcher = activity.findViewById(R.id.viewSwitcher);
        TestSupport.idleUntil("the rating sent", () -> switcher.getDisplayedChild() == 1);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Dialog_SubmitFeedbackSuccess"));

        activity.findViewById(R.id.btnDownloadReceipt).performClick();
        // The receipt button first asks for storage permission with request code 2. The test
        // grants the permission and calls onRequestPermissionsResult itself, since no user answers
        // the prompt.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first queued download must point at the server's receipt file named after the job
        // id; for example, job 57 gives Receipt-57.txt as both the file and the title.
        DownloadManager.Request receipt = shadowOf(downloads).getRequest(0);
        assertEquals(TestMyApplication.server.url() + "/receipt/Receipt-" + jobId + ".txt", shadowOf(receipt).getUri().toString());
        assertEquals("Receipt-" + jobId + ".txt", shadowOf(receipt).getTitle().toString());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the download's brief progress bar ends after the details left
        // The list is looked up again on each poll, and a null list is allowed, while the history
        // view returns after going back. Flipper child 2 marks the job as rated.
        TestSupport.idleUntil("the history again, rated on the server", () -> {
            RecyclerView rows = activity.findViewById(R.id.recyclerView);
            return rows != null && rows.getChildCount() == 1 && flipper(rows.getChildAt(0)).getDisplayedChild() == 2;
        });
    }

    @Test
    public void historyPagesByTenAndShowsCancelledAndUnpaidJobs() throws Exception {
        UserInfo user = TestSupport.signIn("Paul Pages", phone(), car);
        // One cancelled job with a charge, then ten unpaid ones. As the checks below expect, the
        // newest come first, so the ten later jobs fill the first page and the cancelled job lands
        // on the second.
        setStatus(newJob(user, "80.00"), "REJECT_CUSTOMER");
        for (int i = 0; i < 10; i++) {
            newJob(user, "0");
        }

        JobHistoryActivity activity = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil("the first page", () -> list.getAdapter().getItemCount() == 10);
        // A charge of 0 is shown as No payment rather than as an amount.
        assertEquals("No payment", text(list.getChildAt(0), R.id.textViewCharges));
        // Scrolling to the last row of the first page loads the next page; a total of 11 items
        // means the second page held the one cancelled job.
        list.scrollToPosition(9);
        TestSupport.idleUntil("the second page", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        TestSupport.idleUntil("the last row", () -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals("cancelled", 0, flipper(list.findViewHolderForAdapterPosition(10).itemView).getDisplayedChild());

        // A newly signed-in user with no jobs must get the empty state, child 1 of the history
        // flipper.
        TestSupport.signIn("Nora None", phone(), car);
        JobHistoryActivity empty = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
        ViewAnimator state = empty.findViewById(R.id.viewFlipperJobHistory);
        TestSupport.idleUntil("the empty history", () -> state.getDisplayedChild() == 1);
    }

    @Test
    public void inviteCodeIsCopiedAndSharedAndAFriendsSignUpEarnsAVoucher() throws Exception {
        TestSupport.signIn("Rexa Reward", phone());
        ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class).setup();
        RewardActivity activity = controller.get();
        TextView code = activity.findViewById(R.id.textViewInviteCode);
        TestSupport.idleUntil("the invite code", () -> code.getText().length() > 0);
        String inviteCode = code.getText().toString();
        // The code is expected to begin with letters taken from the signed-in user's name.
        assertTrue(inviteCode, inviteCode.startsWith("REXAR"));

        activity.findViewById(R.id.textViewCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(inviteCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.layoutShareNow).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent whose text carries the
        // code.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(inviteCode));

        register("Fred Friend", phone(), inviteCode);
        // Pausing and resuming the activity is what makes it reload the rewards after the friend
        // signs up on the server.
        controller.pause().resume();
        TestSupport.idleUntil("the first voucher", () -> text(activity, R.id.textViewExpiryDate1).length() > 0);
        assertEquals("You have an RM5 voucher!", text(activity, R.id.textViewHeader));
        assertEquals("RM5 off your next request", text(activity, R.id.textViewDesc1));
        // With one friend signed up, the stamp title counts down the four still needed.
        assertEquals("Invite 4 more friends", text(activity, R.id.textViewTitle2));
        assertEquals("A friend signed up with your invite code. Your voucher is off your next service.",
                text(activity, R.id.textViewDesc));
        // Vouchers must last 90 days from today, in dd/MM/yyyy form.
        assertEquals("Valid until " + inDays(90), text(activity, R.id.textViewExpiryDate1));

        activity.findViewById(R.id.textViewTermsAndConditions).performClick();
        TestSupport.idleUntil("the rewards T&C", () -> activity.getCurrentFragment() instanceof RewardTermsAndConditionsFragment);
    }

    @Test
    public void stampsCountTowardTheBonusVoucher() throws Exception {
        TestSupport.signIn("Stan Stamps", phone());
        ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class).setup();
        RewardActivity activity = controller.get();
        TestSupport.idleUntil("the invite code", () -> text(activity, R.id.textViewInviteCode).length() > 0);
        String inviteCode = text(activity, R.id.textViewInviteCode);

        register("Fay Friend", phone(), inviteCode);
        register("Gus Friend", phone(), inviteCode);
        register("Hal Friend", phone(), inviteCode);
        controller.pause().resume();
        // After three sign-ups the title counts friends and the text says 2 more are needed, so
        // the fifth friend earns the bonus.
        TestSupport.idleUntil("three stamps", () -> text(activity, R.id.textViewTitle2).equals("3 friends"));
        assertEquals("Invite 2 more friends to earn an RM25 bonus voucher.", text(activity, R.id.textViewDesc));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewGetStarted).getVisibility());

        // The fourth and fifth sign-ups reach five friends, which turns the header to the RM25
        // bonus and shows the get-started link again.
        register("Ida Friend", phone(), inviteCode);
        register("Jon Friend", phone(), inviteCode);
        controller.pause().resume();
        TestSupport.idleUntil("the bonus voucher", () -> text(activity, R.id.textViewHeader).equals("You have an RM25 bonus voucher!"));
        assertEquals("Valid until " + inDays(90), text(activity, R.id.textViewExpiryDate2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewGetStarted).getVisibility());
    }

    private static String phone() {
        // Microseconds from System.nanoTime modulo 10,000,000 give up to seven digits after 17, so
        // calls made at different moments get different numbers.
        return "17" + (System.nanoTime() / 1000 % 10_000_000);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole window, so views inside its fragments are found as well.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String inDays(int days) {
        // For example, with days 90 the result is the date 90 × 24 hours from now in dd/MM/yyyy,
        // which is the form of the Valid until text.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
    }

    private static ViewAnimator flipper(View row) {
        return row.findViewById(R.id.viewFlipper);
    }

    /** A battery job at KLCC, as the app's confirmation screen sends it. */
    private int newJob(UserInfo user, String charge) {
        // Built like the app's request and sent through the same web-service client; the reply is
        // awaited on the main looper. The returned JobRequestID feeds setStatus and the receipt
        // name.
        JobRequestInput input = new JobRequestInput();
        input.ConsumerInfo = user;
        input.VehicleInfo = car;
        // Fixed coordinates, so every job has the same breakdown location.
        input.BreakdownLocationLat = 3.1579;
        input.BreakdownLocationLng = 101.7116;
        input.BreakdownType = "Battery";
        input.Charge = charge;
        AtomicReference<JobRequestIDResponse> reply = new AtomicReference<>();
        WebServiceUtils.getJobWebService(context).submitJobRequest(input, TestSupport.into(reply));
        TestSupport.idleUntil("InsertJobRequest", () -> reply.get() != null);
        return reply.get().JobRequestID;
    }

    /** The dispatcher's side: a mechanic is assigned, then the job gets the status. */
    private static void setStatus(int jobId, String status) throws Exception {
        // Two posts in order: the assignment, then the status string, such as COMPLETED or
        // REJECT_CUSTOMER.
        TestSupport.post("/stub/AssignMechanic", Map.of("IssueID", jobId, "FollowerID", 0));
        TestSupport.post("/stub/JobStatus", Map.of("JobRequestID", jobId, "Status", status));
    }

    /** A friend signs up on their own phone with the invite code. */
    private static void register(String name, String phone, String inviteCode) throws Exception {
        // Registers directly through the server's API under +60, as the friend's own phone would.
        // Asserting ReturnCode 200 makes a failed sign-up stop the test here rather than at a
        // later voucher check.
        assertEquals(200, TestSupport.post("/v7/api/Consumer/ConsumerRegister", Map.of("CountryCode", "+60",
                "PhoneNumber", phone, "UserName", name, "ReferralCode", inviteCode)).get("ReturnCode").getAsInt());
    }

}
