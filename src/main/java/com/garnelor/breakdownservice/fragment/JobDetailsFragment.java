/*
 * Displays one breakdown job fetched by its id from the job web service, and lets the driver rate
 * a completed job, cancel a job, or download its receipt. The factories store the job id and an
 * optional cancel-button flag in the arguments, onCreate reads them, onViewCreated finds the views
 * and wires the click and rating listeners, and onResume calls loadJobDetails on every resume. A
 * successful load keeps the response in jobDetails and fills the screen through bindDetails and
 * bindCharges; downloadReceipt later reads the receipt address from that same response. After a
 * rating is sent, or after a reload triggered by onActivityResult, the target fragment is told
 * through onActivityResult with RESULT_CANCELED.
 */
package com.garnelor.breakdownservice.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.RatingDriverInput;
import com.garnelor.breakdownservice.util.AlertUtils;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;
import com.garnelor.breakdownservice.view.RatingBarView;
import com.garnelor.breakdownservice.webservice.JobWebService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobDetailsFragment extends BaseURIFragment {

    private View containerView;
    private CompoundTitleAndDescView dateTimeView;
    private CompoundTitleAndDescView statusView;
    private CompoundTitleAndDescView arrivalTimeView;
    private CompoundTitleAndDescView locationView;
    private CompoundTitleAndDescView breakdownTypeView;
    private CompoundTitleAndDescView requestServiceView;
    private CompoundTitleAndDescView batteryView;
    private CompoundTitleAndDescView towingDestinationView;
    private CompoundTitleAndDescView carInfoView;
    private CompoundTitleAndDescView discountView;
    private CompoundTitleAndDescView surchargeView;
    private CompoundTitleAndDescView rewardDeductView;
    private CompoundTitleAndDescView promoDeductView;
    private CompoundTitleAndDescView jobPriceView;

    private ViewGroup mechanicLayout;
    private TextView nameView;
    private TextView chargesView;
    private CompoundTitleAndDescView promoCodeView;
    private ImageView avatarView;
    private EditText commentEditText;
    private RatingBarView ratingBar;
    private ViewSwitcher viewSwitcher;

    private CompoundTitleAndDescView commentView;
    private View separatorView;
    private Button downloadReceiptButton;
    private TextView noThanksView;

    /**
     * Star count chosen on the bar; 0 means no star has been tapped yet, since the listener never
     * stores less than 1.
     */
    private float rating = 0;
    private int jobId;
    /**
     * Read from resources in onViewCreated and put in front of the charge amount in bindCharges.
     */
    private String currencyLabel;
    /**
     * Shown in place of a comment that is null or blank after trimming, both after loading and
     * after submitting.
     */
    private String noCommentHint;
    /**
     * Set only by a load whose return code is 200; downloadReceipt reads ReceiptFile from it.
     */
    private JobDetailResponse jobDetails;
    /**
     * Static, so it is shared by every instance and rebuilt from the resource pattern on each
     * onCreate.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Set when onActivityResult asks for a reload; the next successful load reports the job id and
     * rating to the target fragment and clears it.
     */
    private boolean needsReload = false;
    /**
     * Besides the cancel button, this flag also decides whether the arrival time is shown and
     * whether charges are shown for a job that is not yet completed.
     */
    private boolean showCancelButton = false;


    /**
     * Builds the plain variant; the cancel flag is left out of the arguments, so onCreate reads it
     * as false, the Bundle default.
     */
    public static JobDetailsFragment newInstance(int jobId) {
        JobDetailsFragment fragment = new JobDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("jobId", jobId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The keys must match the ones read in onCreate: jobId and isShowCancelButton.
     */
    public static JobDetailsFragment newInstanceWithCancelButton(int jobId, boolean isShowCancelButton) {
        JobDetailsFragment fragment = new JobDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("jobId", jobId);
        bundle.putBoolean("isShowCancelButton", isShowCancelButton);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean isHomeEnabled(){
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_job_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.layoutContainer);
        dateTimeView = view.findViewById(R.id.layoutDateTime);
        statusView = view.findViewById(R.id.layoutJobStatus);
        arrivalTimeView = view.findViewById(R.id.layoutArrivalTime);
        carInfoView = view.findViewById(R.id.layoutCarInfo);
        locationView = view.findViewById(R.id.layoutLocation);
        breakdownTypeView = view.findViewById(R.id.layoutBreakdownType);
        requestServiceView = view.findViewById(R.id.layoutRequestService);
        batteryView = view.findViewById(R.id.layoutBattery);
        towingDestinationView = view.findViewById(R.id.layoutTowingDestination);
        promoCodeView = view.findViewById(R.id.layoutPromoCodeDeduct);
        downloadReceiptButton = view.findViewById(R.id.btnDownloadReceipt);
        noThanksView = view.findViewById(R.id.textViewNoThanks);

        downloadReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the download only when storage write permission is already held;
                // otherwise only the permission request is made.
                checkPermissionAndDownload();
            }
        });

        noThanksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popBackStackIfNeeded();
            }
        });

        mechanicLayout = view.findViewById(R.id.layoutMechanic);

        avatarView = mechanicLayout.findViewById(R.id.imageViewAvatar);
        ratingBar = mechanicLayout.findViewById(R.id.ratingBar);
        // Starts clickable; bindDetails locks it once the job already carries a rating and unlocks
        // it otherwise.
        ratingBar.setClickable(true);
        ratingBar.setOnRatingListener(new RatingBarView.OnRatingListener() {
            @Override
            public void onRatingChanged(int stars) {
                // Clamps the value to at least 1, so for example 0 stars becomes 1 and is drawn
                // back on the bar, and any stored value passes the positive check in submitRating.
                rating = (stars > 1) ? stars : 1;
                ratingBar.setStar((int) rating);
            }
        });
        discountView = view.findViewById(R.id.textViewDiscount);
        surchargeView = view.findViewById(R.id.textViewSurcharge);
        rewardDeductView = view.findViewById(R.id.textViewRewardDeduct);
        jobPriceView = view.findViewById(R.id.textViewJobPrice);
        promoDeductView = view.findViewById(R.id.textViewPromoDeduct);
        nameView = mechanicLayout.findViewById(R.id.textViewName);
        separatorView = view.findViewById(R.id.viewSeparator);
        chargesView = view.findViewById(R.id.textViewCharges);
        commentEditText = view.findViewById(R.id.editTextComment);

        Button submitButton = view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MiscUtils.hideKeyboard(activity);
                // Trimmed here, so a comment of only spaces becomes empty and is later shown as
                // the no-comment hint.
                String comment = commentEditText.getText().toString().trim();
                // Sends the field value set by the rating listener; if nothing was tapped it is
                // still 0 and submitRating stops with a toast.
                submitRating(comment, rating, jobId);
                activity.trackEvent("Job Details", "Submit");
            }
        });

        viewSwitcher = view.findViewById(R.id.viewSwitcher);
        commentView = view.findViewById(R.id.TextViewComment);

        Button cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.trackEvent("JobDetailsFragment", "Cancel");

                // Cancelling takes two dialogs: the yes/no prompt first, and on yes a
                // CancelServiceDialogFragment for this job id, shown before the prompt is
                // dismissed.
                AlertUtils.showCancelJobDialog(activity, new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesClicked(final DialogFragment dialogFragment) {
                        CancelServiceDialogFragment f = CancelServiceDialogFragment.newInstance(activity, jobId);
                        f.show(getFragmentManager(), "CancelJobConfirmationDialog");
                        dialogFragment.dismiss();
                        activity.trackEvent("JobDetailsFragment", "Cancel - Yes");
                    }

                    @Override
                    public void onNoClicked(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        activity.trackEvent("JobDetailsFragment", "Cancel - No");
                    }
                });
            }
        });
        // showCancelButton is already set here because onCreate runs before onViewCreated.
        cancelButton.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        // Both strings are needed later by bindCharges and by the comment display, so they are
        // read while the fragment is attached.
        if (isAdded()) {
            currencyLabel = getString(R.string.label_rm);
            noCommentHint = getString(R.string.hint_no_comment);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields 0, and without arguments at all jobId keeps its default of 0.
            jobId = args.getInt("jobId");
            showCancelButton = args.getBoolean("isShowCancelButton");
        }

        // Uses Locale.ENGLISH so day and month names do not follow the device language; the
        // pattern itself comes from a string resource.
        dateFormat = new SimpleDateFormat(getString(R.string.label_job_timestamp_day_of_week), Locale.ENGLISH);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen shows fresh status and rating.
        loadJobDetails();
    }

    private void loadJobDetails() {
        // INVISIBLE rather than GONE keeps the layout's space while the request runs; only a 200
        // response makes it visible again.
        containerView.setVisibility(View.INVISIBLE);
        activity.showProgressBar(true);

        JobWebService service = WebServiceUtils.getJobWebService(getContext());

        service.getJobDetails(jobId, new Callback<JobDetailResponse>() {
            @Override
            public void success(JobDetailResponse response, Response response2) {
                activity.showProgressBar(false);
                // The activity's progress bar is cleared before this check, so it goes away even
                // when the fragment has left; views are touched only while the fragment is still
                // active.
                if (!isFragmentActive()) {
                    return;
                }
                // The service reports its own status in the body, separate from the HTTP result;
                // any other code leaves the container hidden and only logs the description.
                if (response.getReturnCode() == 200) {
                    jobDetails = response;
                    bindDetails(jobDetails);
                    containerView.setVisibility(View.VISIBLE);
                    // Only a load started by onActivityResult forwards the job id and rating, so
                    // the target fragment receives the refreshed values.
                    if (needsReload) {
                        Intent intent = new Intent();
                        intent.putExtra("JobId", jobDetails.JobRequestID);
                        intent.putExtra("JobRating", jobDetails.Rating);
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                        }
                        needsReload = false;
                    }
                } else {
                    Log.e("JobDetailsFragment", response.getReturnDesc());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                activity.showProgressBar(false);
                if (!isFragmentActive()) {
                    return;
                }
                // Transport failures, unlike a non-200 body, show an alert to the user.
                String title = getString(R.string.title_Load_job_unsuccessful);
                AlertDialogFragment alert = AlertDialogFragment.newInstance(null, title);
                alert.show(activity.getSupportFragmentManager(), "jobdetailslisteror");
            }
        });
    }

    private void bindDetails(JobDetailResponse jobDetails) {
        // CreatedTimestamp is formatted as is, while ScheduledTimestamp below is a string that
        // MiscUtils.parseDateTime turns into a Date first.
        dateTimeView.setDescription(dateFormat.format(jobDetails.CreatedTimestamp));
        statusView.setDescription(jobDetails.StatusDesc);
        String statusBeforeArchive = jobDetails.StatusBeforeArchive;
        // A non-empty status from before archiving replaces StatusDesc, so an archived job still
        // shows the status it had before.
        if (statusBeforeArchive != null && !statusBeforeArchive.isEmpty()) {
            statusView.setDescription(jobDetails.StatusBeforeArchive);
        }

        // Arrival time appears only when all three hold: the cancel flag is set, the job is ad
        // hoc, and a scheduled timestamp is present; otherwise the row is hidden.
        if (!showCancelButton || !jobDetails.IsAdhoc ||
                (jobDetails.ScheduledTimestamp == null || jobDetails.ScheduledTimestamp.isEmpty())) {
            arrivalTimeView.setVisibility(View.GONE);
        } else {
            Date scheduledDate = MiscUtils.parseDateTime(jobDetails.ScheduledTimestamp);
            arrivalTimeView.setDescription(dateFormat.format(scheduledDate));
        }
        locationView.setDescription(jobDetails.BreakdownLocation);
        breakdownTypeView.setDescription(jobDetails.BreakdownType);
        String breakdownService = jobDetails.BreakdownService;
        // The row is shown or hidden explicitly each time, since the same view is bound again on
        // every resume.
        if (breakdownService == null || breakdownService.isEmpty()) {
            requestServiceView.setVisibility(View.GONE);
        } else {
            requestServiceView.setVisibility(View.VISIBLE);
            requestServiceView.setDescription(jobDetails.BreakdownService);
        }
        carInfoView.setDescription(String.format("%s %s", jobDetails.Brand, jobDetails.Model));
        //check assignee not null
        if (jobDetails.Assignee == null || (!jobDetails.Status.equals("COMPLETED")
                && !jobDetails.Status.equals("ARCHIVE")) || jobDetails.CompletedTimestamp == null) {
            // Reached when the job has no assignee, is in neither COMPLETED nor ARCHIVE status, or
            // has no completed timestamp; the mechanic section and receipt actions are hidden.
            mechanicLayout.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            downloadReceiptButton.setVisibility(View.GONE);
            noThanksView.setVisibility(View.GONE);
            // For an unfinished job the charges appear only in the cancel-button variant;
            // otherwise a dash replaces the amount and every adjustment row is hidden.
            if (showCancelButton) {
                bindCharges(jobDetails);
            } else {
                chargesView.setText("-");
                surchargeView.setVisibility(View.GONE);
                discountView.setVisibility(View.GONE);
                rewardDeductView.setVisibility(View.GONE);
                jobPriceView.setVisibility(View.GONE);
                promoDeductView.setVisibility(View.GONE);
            }
        } else {
            mechanicLayout.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
            nameView.setText(jobDetails.Assignee.Name);
            ImageUtils.loadImage(avatarView, jobDetails.Assignee.ProfilePic);
            // A positive stored rating means the job was already rated: the switcher shows the
            // read-only comment page (child 1) and the bar is locked at the truncated value, for
            // example 4.5 becomes 4 stars. Otherwise child 0 with the comment field is shown.
            if (jobDetails.Rating > 0) {
                viewSwitcher.setDisplayedChild(1);
                ratingBar.setStar((int) jobDetails.Rating);
                ratingBar.setClickable(false);
                String comment = jobDetails.Comment;
                if (comment != null && !comment.trim().isEmpty()) {
                    commentView.setDescription(jobDetails.Comment);
                } else {
                    commentView.setDescription(noCommentHint);
                }
            } else {
                ratingBar.setClickable(true);
                viewSwitcher.setDisplayedChild(0);
            }

            bindCharges(jobDetails);

            // Receipt actions become visible only when the response carries a non-empty receipt
            // address; that address is what downloadReceipt later downloads.
            String receiptFile = jobDetails.ReceiptFile;
            if (receiptFile != null && !receiptFile.isEmpty()) {
                downloadReceiptButton.setVisibility(View.VISIBLE);
                noThanksView.setVisibility(View.VISIBLE);
            }
        }

        String promoCode = jobDetails.PromoCode;
        if (promoCode == null || promoCode.isEmpty()) {
            promoCodeView.setVisibility(View.GONE);
        } else {
            promoCodeView.setVisibility(View.VISIBLE);
            promoCodeView.setDescription(jobDetails.PromoCode);
        }

        String batteryBrand = jobDetails.BatteryBrand;
        String batteryModel = jobDetails.BatteryModel;
        // Battery details need both brand and model; the towing destination is considered only
        // when the battery line is not shown, so at most one of the two gets filled here.
        if (batteryBrand != null && !batteryBrand.isEmpty() && batteryModel != null && !batteryModel.isEmpty()) {
            batteryView.setVisibility(View.VISIBLE);
            // Brand and model are joined with a spaced slash before MiscUtils.normalizeTitleCase
            // adjusts their case.
            batteryView.setDescription(MiscUtils.normalizeTitleCase(jobDetails.BatteryBrand + " / " + jobDetails.BatteryModel));
        } else {
            if (jobDetails.TowLocation != null && !jobDetails.TowLocation.isEmpty()) {
                towingDestinationView.setVisibility(View.VISIBLE);
                towingDestinationView.setDescription(jobDetails.TowLocation);
            }
        }
    }

    private void bindCharges(JobDetailResponse jobDetails) {
        // A no-payment job replaces the amount with a label and hides every adjustment row.
        if (!jobDetails.IsNoPayment) {
            // Locale.ENGLISH keeps a dot as decimal separator; for example a Charge of 45.5 prints
            // as the currency label, a space and 45.50.
            chargesView.setText(String.format(Locale.ENGLISH, "%s %.2f", currencyLabel, jobDetails.Charge));
            // Each adjustment row is shown only for a positive amount. Zero or negative values
            // hide the row, and a later load shows it again.
            if (jobDetails.Discount > 0) {
                discountView.setVisibility(View.VISIBLE);
                // Deductions carry a leading minus and surcharges a plus, for example a Discount
                // of 5 prints as "- 5.00".
                discountView.setDescription(String.format(Locale.ENGLISH, "- %.2f", jobDetails.Discount));
            } else {
                discountView.setVisibility(View.GONE);
            }

            if (jobDetails.Surcharge > 0) {
                surchargeView.setVisibility(View.VISIBLE);
                surchargeView.setDescription(String.format(Locale.ENGLISH, "+ %.2f", jobDetails.Surcharge));
            } else {
                surchargeView.setVisibility(View.GONE);
            }

            if (jobDetails.RewardDeduct > 0) {
                rewardDeductView.setVisibility(View.VISIBLE);
                rewardDeductView.setDescription(String.format(Locale.ENGLISH, "- %.2f", jobDetails.RewardDeduct));
            } else {
                rewardDeductView.setVisibility(View.GONE);
            }

            if (jobDetails.JobPrice > 0) {
                jobPriceView.setVisibility(View.VISIBLE);
                jobPriceView.setDescription(String.format(Locale.ENGLISH, "%.2f", jobDetails.JobPrice));
            } else {
                jobPriceView.setVisibility(View.GONE);
            }

            if (jobDetails.PromoCodeValue > 0) {
                promoDeductView.setVisibility(View.VISIBLE);
                promoDeductView.setDescription(String.format(Locale.ENGLISH, "- %.2f", jobDetails.PromoCodeValue));
            } else {
                promoDeductView.setVisibility(View.GONE);
            }
        } else {
            chargesView.setText(getString(R.string.label_no_payment));
            surchargeView.setVisibility(View.GONE);
            discountView.setVisibility(View.GONE);
            jobPriceView.setVisibility(View.GONE);
            rewardDeductView.setVisibility(View.GONE);
            promoDeductView.setVisibility(View.GONE);
        }
    }

    protected void submitRating(final String comment, final float rating, final int jobRequestID) {
        // Zero means the bar was never tapped, since the listener stores at least 1.
        if (rating <= 0) {
            Toast.makeText(activity, getString(R.string.toast_please_rate), Toast.LENGTH_SHORT).show();
            return;
        }

        // Indeterminate dialog with no title, kept open until one of the callbacks dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.label_submitting), true);
        JobWebService service = WebServiceUtils.getJobWebService(getContext());
        final RatingDriverInput ratingInput = new RatingDriverInput();
        ratingInput.Rating = rating;
        ratingInput.JobRequestID = jobRequestID;
        ratingInput.Comment = comment;
        // The tracking event is built from the fragment's rating field and jobId, while the
        // request uses the parameters; a JSON error is only logged and does not stop the
        // submission.
        try {
            JSONObject properties = new JSONObject();
            properties.put("JobId", jobId);
            properties.put("Rating", this.rating);
            properties.put("Comment", comment);

            activity.trackEventWithData("Submit feedback from detail", properties);
        } catch (JSONException e) {
            Log.e("DriverFeedback", "Unable to add properties to JSONObject", e);
        }
        service.submitRatingJobRequest(ratingInput, new Callback<BaseResponse>() {

            @Override
            public void success(BaseResponse response, Response response2) {
                // The dialog is dismissed first, so it goes even when the fragment has left, as
                // long as its activity lives.
                if (!activity.isDestroyed()) progressDialog.dismiss();
                if (!isFragmentActive()) {
                    return;
                }
                // On a 200 code the switcher moves to the read-only page and shows the sent
                // comment or the hint, without reloading the job.
                if (response.getReturnCode() == 200) {
                    viewSwitcher.setDisplayedChild(1);
                    if (ratingInput.Comment != null && !ratingInput.Comment.trim().isEmpty()) {
                        commentView.setDescription(ratingInput.Comment);
                    } else {
                        commentView.setDescription(noCommentHint);
                    }

                    // The target fragment gets RESULT_CANCELED with the activity's own intent, not
                    // the JobId and JobRating extras that the reload path sends.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, activity.getIntent());
                    }

                    // The success dialog appears only when promptRating returns false for this
                    // rating.
                    if (!activity.promptRating(ratingInput.Rating, false)) {
                        showFeedbackSuccessDialog();
                    }
                } else {
                    // A non-200 code and a transport failure both end in the same alert.
                    showRateUnsuccessfulDialog();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!activity.isDestroyed()) progressDialog.dismiss();
                if (!isFragmentActive()) {
                    return;
                }
                showRateUnsuccessfulDialog();
            }
        });
    }

    private void showRateUnsuccessfulDialog() {
        String title = getString(R.string.title_rate_job_unsuccessful);
        AlertDialogFragment alert = AlertDialogFragment.newInstance(null, title);
        alert.show(activity.getSupportFragmentManager(), "rateJobRequestResponse");
    }

    private void showFeedbackSuccessDialog() {
        String title = getResources().getString(R.string.label_after_feedback_dialog_title);
        String message = getResources().getString(R.string.label_after_feedback_dialog_desc);
        // Uses the layout with a logo, unlike the plain alerts shown for failures.
        AlertDialogFragment alert = AlertDialogFragment.newInstanceWithLayout(title, message, R.layout.dialog_alert_with_logo);
        alert.show(activity.getSupportFragmentManager(), "Dialog_SubmitFeedbackSuccess");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_CANCELED is the only result handled; it marks the next load
        // as a reload so its outcome is forwarded to the target fragment.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            needsReload = true;
            loadJobDetails();
        }
    }

    public void checkPermissionAndDownload() {
        // When the permission is missing, the request is made on the activity with request code 2
        // and this method returns without downloading.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
        } else {
            downloadReceipt();
        }
    }

    public void downloadReceipt() {
        String receiptFileName = jobDetails.ReceiptFile;
        // The name after the last slash names both the notification and the saved file; for
        // example ".../receipts/job 12.pdf" gives "job 12.pdf". With no slash, lastIndexOf gives
        // -1 and the whole string is used.
        String receiptFileNameWithoutUrl = receiptFileName.substring(receiptFileName.lastIndexOf("/") + 1);
        // Only spaces are percent-encoded, so "job 12.pdf" becomes "job%2012.pdf" in the request
        // address.
        Uri uri = Uri.parse(receiptFileName.replaceAll(" ", "%20"));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(receiptFileNameWithoutUrl);
        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the public Downloads directory with the file's own name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, receiptFileNameWithoutUrl);

        // The download is queued only while the fragment has an activity and the download service
        // is available; otherwise nothing happens.
        if (getActivity() != null) {
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);

                activity.showProgressBar(true);
                // show the progress bar briefly after queueing the download
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    // This is brief visual feedback only. The download itself runs in
                    // DownloadManager, which posts its own notification when it completes. The
                    // activity is the one that showed the bar, even if this screen has left it.
                    public void run() {
                        activity.showProgressBar(false);
                    }
                }, 1000);
            }
        }
    }
}
