/*
 * A dialog with two modes, chosen by its arguments. In question mode it shows the numbered
 * question, the status name and one tappable view per selection. A tap posts that selection with
 * the current job id, and on a 200 reply the dialog is dismissed and the server's Model value is
 * passed on as "HasNext". Cancelling, by back or the close button, sends a null result instead.
 * The submitting flag blocks further taps, back and close while a request is in flight. Success
 * mode only shows the thank-you text with an OK button and sends nothing.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.QuestionnaireAnswerInput;
import com.garnelor.breakdownservice.model.QuestionnaireAnswerResponse;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundQuestionnaireSelectionView;
import com.garnelor.breakdownservice.webservice.JobWebService;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the job's waiting questionnaire question; a tap on a selection posts it as the answer and
 * reports "HasNext" to the target fragment. The success instance only thanks the user.
 */
public class QuestionnaireDialogFragment extends DialogFragment {

    /**
     * Set once in onAttach from the host context, which must be a BaseActivity or the cast throws.
     */
    private BaseActivity activity;
    private int questionId;
    /**
     * Set when a submit starts and cleared only inside a callback that runs while the fragment is
     * still added.
     */
    private boolean submitting = false;

    public static QuestionnaireDialogFragment newInstance(String question, String statusName, int questionId,
                                                          int questionNumber, int totalCount, ArrayList<String> selections) {
        QuestionnaireDialogFragment fragment = new QuestionnaireDialogFragment();
        Bundle args = new Bundle();
        args.putString("Question", question);
        args.putString("StatusName", statusName);
        args.putInt("QuestionID", questionId);
        args.putInt("QuestionNumber", questionNumber);
        args.putInt("TotalCount", totalCount);
        args.putStringArrayList("Selections", selections);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The success instance carries only the "Success" flag. onViewCreated returns before any
     * question field is read.
     */
    public static QuestionnaireDialogFragment newSuccessInstance() {
        QuestionnaireDialogFragment fragment = new QuestionnaireDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("Success", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reports through RESULT_CANCELED, as BaseQuestionnaireFragment reads it; null data means the
     * dialog closed without an answer.
     */
    private void sendResult(Intent data) {
        // Nothing is reported when no target fragment was set.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
        }
    }

    private void showSubmitFailure() {
        AlertDialogFragment.newInstance(null
                , getString(R.string.title_submit_questionnaire_unsuccessful))
                .show(activity.getSupportFragmentManager(), "submitQuestionnaireResponse");
    }

    private void submitAnswer(String answer) {
        // An indeterminate progress dialog is shown before the request and dismissed in both
        // callbacks.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.label_submitting), true);
        submitting = true;
        JobWebService jobWebService = WebServiceUtils.getJobWebService(getContext());
        // The answer is the selection text exactly as shown. The job id is read from UserSession
        // when the answer is submitted, not when the dialog opened.
        QuestionnaireAnswerInput input = new QuestionnaireAnswerInput(questionId, UserSession.getInstance().getCurrentJobId(), answer);
        jobWebService.submitQuestionnaireAnswer(input, new Callback<QuestionnaireAnswerResponse>() {
            @Override
            public void success(QuestionnaireAnswerResponse questionnaireAnswerResponse, Response response) {
                // The reply is handled only while the fragment is added, since dismiss and the
                // getString in showSubmitFailure need an attached fragment.
                if (isAdded()) {
                    submitting = false;
                    progressDialog.dismiss();
                    if (questionnaireAnswerResponse.getReturnCode() == 200) {
                        Intent data = new Intent();
                        data.putExtra("HasNext", questionnaireAnswerResponse.Model);
                        // dismiss rather than cancel, so onCancel does not also send a null result
                        // ahead of the HasNext result.
                        dismiss();
                        sendResult(data);
                    } else {
                        // On a non-200 reply the dialog stays open with submitting cleared, so the
                        // user can pick an answer again.
                        showSubmitFailure();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    submitting = false;
                    progressDialog.dismiss();
                    showSubmitFailure();
                }
            }
        });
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
        // Back closes the dialog only when no answer is being sent.
        Dialog dialog = new Dialog(activity, getTheme()) {
            @Override
            public void onBackPressed() {
                if (!submitting) {
                    cancel();
                }
            }
        };
        // Outside taps don't close the dialog, so it is cancelled only by back or the close
        // button, and both are blocked while submitting.
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_questionnaire, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();

        TextView titleView = view.findViewById(R.id.title);
        TextView statusView = view.findViewById(R.id.textViewStatusName);
        TextView messageView = view.findViewById(R.id.message);
        ViewGroup selectionLayout = view.findViewById(R.id.layoutSelections);
        Button closeButton = view.findViewById(R.id.btnClose);

        // Success mode reuses the question layout: status and selections are hidden, and OK
        // dismisses without cancelling, so no result is sent.
        if (args.getBoolean("Success")) {
            titleView.setText(getString(R.string.label_questionnaire_thanks_title));
            statusView.setVisibility(View.GONE);
            messageView.setText(getString(R.string.label_questionnaire_thanks_desc));
            selectionLayout.setVisibility(View.GONE);
            closeButton.setText(getString(R.string.btn_text_ok));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return;
        }

        // questionId is stored for submitAnswer. When the dialog is recreated, it is read from the
        // arguments again here.
        questionId = args.getInt("QuestionID");
        // QuestionNumber and TotalCount fill the label_questionnaire_question_number format in
        // that order, for example 2 and 5 for the second of five questions.
        titleView.setText(String.format(getString(R.string.label_questionnaire_question_number),
                args.getInt("QuestionNumber"), args.getInt("TotalCount")));
        statusView.setText(args.getString("StatusName"));
        messageView.setText(args.getString("Question"));

        ArrayList<String> selections = args.getStringArrayList("Selections");
        // With null selections there are no answer choices, and only the close button remains.
        if (selections != null) {
            for (final String selection : selections) {
                CompoundQuestionnaireSelectionView selectionView = new CompoundQuestionnaireSelectionView(activity);
                selectionView.setText(selection);
                selectionView.setBackgroundResource(R.drawable.frame_white_border_black);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each selection spans the full width with a margin_5 gap above it.
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_5);
                selectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This guard stops a second submit while one is running, for example from
                        // a double tap.
                        if (!submitting) {
                            submitAnswer(selection);
                        }
                    }
                });
                selectionLayout.addView(selectionView, params);
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!submitting) {
                    // cancel rather than dismiss, so onCancel runs and the target receives the
                    // null "no answer" result.
                    getDialog().cancel();
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The success instance reports nothing when cancelled.
        if (!getArguments().getBoolean("Success")) {
            sendResult(null);
        }
    }
}
