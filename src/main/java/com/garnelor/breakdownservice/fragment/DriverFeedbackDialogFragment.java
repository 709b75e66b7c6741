/*
 * Dialog for rating a driver after a job with one to five-style stars and an optional comment.
 * newInstance puts the job id, driver name, picture and origin flag into the arguments, and
 * onViewCreated reads them back and wires the star bar and buttons. Submitting needs a rating of
 * at least one star, then sends a RatingDriverInput through the job web service behind a progress
 * dialog; a 200 return code updates the user state, dismisses and either prompts an app rating or
 * shows a success alert. Back, rate-later and the success alert all branch on fromPendingJobPage:
 * that path calls updateUserState(0, true) instead of dismissing or returning a result to a target
 * fragment.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.RatingDriverInput;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.RatingBarView;
import com.garnelor.breakdownservice.webservice.JobWebService;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverFeedbackDialogFragment extends DialogFragment {

    private EditText commentEditText;
    /**
     * Stays 0 until the star bar reports a change; the listener never stores less than 1, and
     * submitFeedback rejects anything not above 0.
     */
    private float rating = 0;
    private RatingBarView ratingBar;
    private View feedbackView;
    /**
     * jobId and fromPendingJobPage are only filled from the arguments in onViewCreated; before
     * that they hold 0 and false.
     */
    private int jobId;
    /**
     * Set directly by newInstance, or taken from the attached context in onAttach when the
     * fragment was recreated without newInstance.
     */
    private MainActivity mainActivity;
    private boolean fromPendingJobPage;
    private final String screenName = "Rate Driver";

    private void showRatingFailure(){
        AlertDialogFragment.newInstance(null
                , getString(R.string.title_rate_job_unsuccessful))
                .show(mainActivity.getSupportFragmentManager(), "rateJobRequestResponse");
    }

    /**
     * The activity goes into a field rather than the Bundle; the other values go into arguments so
     * they are available again after the fragment is recreated.
     */
    public static DriverFeedbackDialogFragment newInstance(MainActivity mainActivity, int jobId, String driverName, String driverPic, boolean isFromPendingJobPage){
        DriverFeedbackDialogFragment driverFeedbackDialogFragment = new DriverFeedbackDialogFragment();
        driverFeedbackDialogFragment.mainActivity = mainActivity;
        Bundle args = new Bundle();
        args.putInt("JobId", jobId);
        args.putString("MechanicName", driverName);
        args.putString("MechanicProfile", driverPic);
        args.putBoolean("IsFromPendingJobPage", isFromPendingJobPage);
        driverFeedbackDialogFragment.setArguments(args);
        return driverFeedbackDialogFragment;
    }

    /**
     * Hides the keyboard and clears the comment focus first; from the pending job page it hands
     * control to updateUserState(0, true) instead of dismissing itself, otherwise it just
     * dismisses. The event is tracked either way.
     */
    private void dismissAndRateLater(){
        MiscUtils.hideKeyboard(mainActivity);
        commentEditText.clearFocus();
        if(fromPendingJobPage)
            mainActivity.updateUserState(0, true);
        else
            dismiss();
        mainActivity.trackEvent(screenName, "Rate Driver Later");
    }

    private void showSubmitSuccessDialog(){
        // Built with cancelable false, so the user has to press OK, whose handler does the
        // follow-up work.
        final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstanceWithCancelable(
                getResources().getString(R.string.label_after_feedback_dialog_title)
                , getResources().getString(R.string.label_after_feedback_dialog_desc)
                , R.layout.dialog_alert_with_logo
                , false);
        dialogFragment.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromPendingJobPage)
                    mainActivity.updateUserState(0, true);
                else {
                    // Only reports back when a target fragment was set, passing RESULT_CANCELED and
                    // the activity's intent.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED,
                                mainActivity.getIntent());
                    }
                }
                // Closes the alert through its own dialog once the branch above has run.
                dialogFragment.getDialog().dismiss();
            }
        });
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "Dialog_SubmitFeedbackSuccess");

    }

    private void submitFeedback(final String comment){

        // Example: if no star was tapped, rating is 0, so a toast is shown and nothing is tracked
        // or sent.
        if(rating <= 0) {
            Toast.makeText(mainActivity, getString(R.string.toast_please_rate), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("JobId", jobId);
            data.put("Rating", rating);
            data.put("Comment", comment);
            mainActivity.trackEventWithData("Submit feedback", data);
        } catch(JSONException e) {
            Log.e("DriverFeedback", "Unable to add properties to JSONObject", e);
        }

        // Indeterminate progress; dismissed in both callbacks, also when the fragment is no longer
        // active, as long as its activity lives.
        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, null, getString(R.string.label_submitting), true);
        JobWebService jobWebService = WebServiceUtils.getJobWebService(getContext());
        // Built from the current rating, job id and trimmed comment; kept final so the success
        // callback can read its rating.
        final RatingDriverInput input = new RatingDriverInput();
        input.Rating = rating;
        input.JobRequestID = jobId;
        input.Comment = comment;
        jobWebService.submitRatingJobRequest(input, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // The progress dialog is only dismissed while the activity still exists, since it
                // was created on that activity.
                if(!mainActivity.isDestroyed()) progressDialog.dismiss();
                if(isFragmentActive()) {
                    // Only return code 200 counts as success; any other code shows the same
                    // failure alert as a network error.
                    if(baseResponse.getReturnCode() == 200) {
                        mainActivity.updateUserState(0, false);
                        // The dialog closes before promptRating; when that returns false, the
                        // success alert is shown instead.
                        dismiss();

                        boolean wasShown = mainActivity.promptRating(input.Rating, true);
                        if(!wasShown) {
                            showSubmitSuccessDialog();
                        }
                    }
                    else {
                        showRatingFailure();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if(!mainActivity.isDestroyed()) progressDialog.dismiss();
                if(isFragmentActive()) {
                    showRatingFailure();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the activity passed to newInstance when there is one.
        if(mainActivity == null) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Back is routed to dismissAndRateLater, so it behaves like the rate-later button rather
        // than a plain cancel; outside touches cannot close the dialog either.
        final Dialog dialog = new Dialog(mainActivity, getTheme()){
            @Override
            public void onBackPressed() {
                dismissAndRateLater();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before the window gets its content, which is why it happens
        // here rather than after the view is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_driver_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks the parent not to steal touch events, and returns false so the touch still reaches
        // other handlers; a missing parent throws and is ignored.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {}
                return false;
            }
        });

        commentEditText = (EditText) view.findViewById(R.id.editTextComment);
        // Focuses the comment box and asks for the soft keyboard so the user can type straight
        // away.
        commentEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        ImageView imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
        TextView textViewDriverName = (TextView) view.findViewById(R.id.textViewDriverName);

        final Bundle args = getArguments();
        if(args != null){
            jobId = args.getInt("JobId");
            fromPendingJobPage = args.getBoolean("IsFromPendingJobPage");
            // The driver's picture and name are only applied when the layout has an avatar view.
            if(imageViewAvatar != null) {
                ImageUtils.loadImage(imageViewAvatar, args.getString("MechanicProfile"));
                String driverName = args.getString("MechanicName");
                if(driverName != null)
                    textViewDriverName.setText(driverName);
            }
        }

        ratingBar = (RatingBarView) view.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingListener(new RatingBarView.OnRatingListener() {
            // Example: a reported 0 stores rating 1 and redraws the bar at one star; a reported 4
            // stores 4 and redraws four.
            @Override
            public void onRatingChanged(int stars) {
                //check if rating is less than 1
                if(stars > 1)
                    rating = stars;
                else
                    rating = 1;//1 is minimum
                ratingBar.setStar((int)rating); //in case the rating is to be moved back to 1

            }
        });
        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        Button btnRateLater = (Button) view.findViewById(R.id.btnRateDriverLater);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.hideKeyboard(mainActivity);
                // The comment is trimmed and may be empty; only the rating is required.
                String comment = commentEditText.getText().toString().trim();
                submitFeedback(comment);
                mainActivity.trackEvent(screenName, "Submit");
            }
        });
        btnRateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndRateLater();
            }
        });
        MiscUtils.setupHideKeyboardOnTouch(view, mainActivity);

        feedbackView = view.findViewById(R.id.viewFeedback);

        // Tapping the feedback area moves focus off the comment box and hides the keyboard using
        // the box's window token.
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackView.requestFocus();
                InputMethodManager imm =(InputMethodManager)
                        mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
            }
        });

    }

    /**
     * Network callbacks use this; it also requires mainActivity.isPaused to be false.
     */
    public boolean isFragmentActive() {
        // Any single failing check makes the network callbacks skip all UI work, such as
        // dismissing or showing alerts.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null && !mainActivity.isPaused;
    }
}
