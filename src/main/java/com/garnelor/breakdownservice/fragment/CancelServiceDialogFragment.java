/*
 * Asks for a reason and cancels a job through JobWebService. The job id arrives in the arguments
 * bundle and is read in onViewCreated. The submit button trims the reason and either shows a toast
 * or calls sendCancelRequest. That method shows a blocking progress dialog, logs an analytics
 * event and posts the request. The Retrofit callback dismisses the progress dialog, reports the
 * outcome to the Listener if one is set and, on success, refreshes the user state through the
 * activity. While a request is in flight, the submitting flag stops back from dismissing the
 * dialog.
 */
package com.garnelor.breakdownservice.fragment;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.CancelJobRequestInput;
import com.garnelor.breakdownservice.model.JobCancelResponse;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.webservice.JobWebService;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CancelServiceDialogFragment extends DialogFragment {

    /**
     * onSuccess also fires when the server reports that the job has already ended.
     */
    public interface Listener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Set by newInstance or, if that left it null, from the attaching context in onAttach.
     */
    private BaseActivity activity;
    private EditText commentInput;
    private Listener listener;

    private int jobId;
    private String reason;

    /**
     * True from sending until a callback runs; the dialog's onBackPressed checks it.
     */
    private boolean submitting = false;

    private void showCancelFailure() {

        // No alert is shown while the activity is paused, so a failure that arrives in the
        // background reaches only the listener.
        if (!activity.paused) {
            AlertDialogFragment.newInstance(null, getString(R.string.cancel_job_unsuccessful))
                    .show(getActivity().getSupportFragmentManager(), "cancelCurrentJobRequest");
        }
    }

    private void sendCancelRequest() {

        // The indeterminate progress dialog stays up until one of the callbacks dismisses it.
        final ProgressDialog loader = ProgressDialog.show(getActivity(), null, getString(R.string.label_canceling), true);
        JobWebService jobWebService = WebServiceUtils.getJobWebService(getContext());
        final CancelJobRequestInput input = new CancelJobRequestInput();
        input.JobRequestID = jobId;
        input.Reason = reason;
        submitting = true;


        try {
            JSONObject properties = new JSONObject();
            properties.put("Reason",reason);
            properties.put("JobId",jobId);
            activity.trackEventWithData("Cancel job", properties);
        } catch(JSONException e) {
            Log.e("CancelServiceDialog", "Unable to add properties to JSONObject", e);
        }

        jobWebService.cancelJobRequest(input, new Callback<JobCancelResponse>() {

            private void notifyListener(final boolean success) {
                if (listener != null) {
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

            @Override
            public void success(JobCancelResponse jobCancelResponse, Response response) {
                // Both callbacks skip all handling when the activity is null or finishing.
                if (activity != null && !activity.isFinishing()) {
                    submitting = false;
                    loader.dismiss();

                    if (jobCancelResponse.getReturnCode() == 200) {
                        notifyListener(true);
                        activity.updateUserState(0, true);
                    } else {
                        // A 400 whose status is COMPLETED, REJECT_CUSTOMER or REJECT_SYS_ADMIN is
                        // treated like 200, so the listener and updateUserState(0, true) run. Any
                        // other code or status counts as a failure, including a 400 with a null
                        // status.
                        if (jobCancelResponse.getReturnCode() == 400 &&
                                jobCancelResponse.getStatus() != null &&
                                (jobCancelResponse.getStatus().equals("COMPLETED") ||
                                        jobCancelResponse.getStatus().equals("REJECT_CUSTOMER") ||
                                        jobCancelResponse.getStatus().equals("REJECT_SYS_ADMIN") )){

                            notifyListener(true);
                            activity.updateUserState(0, true);

                        } else {
                            showCancelFailure();
                            notifyListener(false);
                        }
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                if (activity != null && !activity.isFinishing()) {
                    submitting = false;
                    loader.dismiss();
                    notifyListener(false);
                    showCancelFailure();
                }

            }
        });

    }

    /**
     * Stores the activity reference directly and puts jobId under "JobId", the key onViewCreated
     * reads back.
     */
    public static CancelServiceDialogFragment newInstance(final BaseActivity activity, int jobId) {
        final CancelServiceDialogFragment fragment = new CancelServiceDialogFragment();
        fragment.activity = activity;

        Bundle args = new Bundle();
        args.putInt("JobId", jobId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (activity == null) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back presses are ignored while submitting, and outside touches never cancel, so the
        // dialog cannot be closed while a request is pending.
        Dialog dialog = new Dialog(activity, getTheme()) {
            @Override
            public void onBackPressed() {
                if (!submitting) {
                    dismiss();
                }
            }
        };

        dialog.setCanceledOnTouchOutside(false);

        // requestFeature has to run before the dialog gets its content, which is why the window is
        // configured here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_cancel_job_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A touch anywhere on the dialog body hides the keyboard on ACTION_DOWN and becomes a
        // click on ACTION_UP. Returning true consumes every touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int eventAction = event.getAction();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN: {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        break;
                    default:
                        // Ignore this event type
                        break;
                }

                return true;
            }
        });

        commentInput = view.findViewById(R.id.editTextComment);

        // The comment field takes focus and the keyboard is requested, so the user can type a
        // reason straight away.
        commentInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, jobId stays 0.
            jobId = arguments.getInt("JobId");
        }

        Button submit = view.findViewById(R.id.btnSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

                // The reason is trimmed first, so input such as "   " becomes "" and shows the
                // toast instead of sending a request.
                reason = commentInput.getText().toString().trim();

                if (reason.isEmpty()) {
                    commentInput.clearFocus();
                    MiscUtils.hideKeyboard(activity);
                    Toast.makeText(activity, getString(R.string.toast_input_reason), Toast.LENGTH_LONG).show();
                } else {
                    sendCancelRequest();
                }
            }
        });
    }
}
