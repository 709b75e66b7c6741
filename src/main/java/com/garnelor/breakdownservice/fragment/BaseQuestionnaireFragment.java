/*
 * Shows progress for the current breakdown job and runs its follow-up questionnaire. On each
 * resume it asks the job web service whether a question is waiting. An HTTP 200 reply shows the
 * questionnaire banner and caches the reply, and a 404 marks the questionnaire finished so later
 * resumes stop asking. Tapping the banner opens a QuestionnaireDialogFragment targeted at this
 * fragment. The dialog's result comes back through onActivityResult, which either loads the next
 * question or shows a success dialog and hides the banner. The protected updateJobState sets the
 * progress bar and status texts for a given JOB_STATE.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.Questionnaire;
import com.garnelor.breakdownservice.model.QuestionnaireModel;
import com.garnelor.breakdownservice.util.AlertUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseQuestionnaireFragment extends BaseHomeFragment {

    /**
     * Job stages understood by updateJobState. START maps to 33% progress, ASSIGN to 66%, and both
     * ACCEPT and SCHEDULED to 100%.
     */
    public static enum JOB_STATE{
        START,
        ASSIGN,
        ACCEPT,
        SCHEDULED
    }

    /**
     * Time of the last banner click that was let through, in elapsedRealtime milliseconds. Zero
     * lets the first click pass.
     */
    private long lastClickTime = 0;

    TextView cancelButton;
    View questionnaireLayout;
    TextView jobStateText;
    ProgressBar jobStateProgress;
    TextView serviceTypeText;
    TextView jobStateDescText;

    private Questionnaire questionnaire;
    /**
     * Held weakly, so this reference does not keep a dismissed dialog from being
     * garbage-collected. It is only read after dialogShowing has been set to true.
     */
    private WeakReference<QuestionnaireDialogFragment> questionnaireDialog;
    private boolean dialogShowing = false;

    /**
     * True once the service has reported a pending question, so onResume can show the banner again
     * without another request.
     */
    private boolean questionnaireShown = false;
    /**
     * Once true, fetchQuestionnaire returns at once, so no further check requests are made.
     */
    private boolean questionnaireFinished = false;
    public final int requestCode = 1;

    /**
     * Used as the screen argument for the trackEvent calls in the cancel flow.
     */
    protected String screenName;

    /**
     * Opens the dialog from the cached reply if there is one; otherwise it requests the question
     * first. On a later answer, onActivityResult clears the cache before calling this, so the next
     * question is always fetched fresh.
     */
    private void loadQuestionnaire(){
        if (questionnaire != null) {
            displayQuestionnaire(questionnaire);
        } else {
            WebServiceUtils.getJobWebService(activity).getQuestion(UserSession.getInstance().getCurrentJobId(), MiscUtils.getLanguageCode(), new Callback<Questionnaire>() {
                @Override
                public void success(Questionnaire questionnaire, Response response) {
                    // The reply can arrive after the fragment has lost its views or activity, and
                    // displayQuestionnaire needs both.
                    if (!isFragmentActive()) {
                        return;
                    }
                    // Only a 200 opens the dialog and fills the cache. Any other code, a null body
                    // or a network failure leaves the screen as it is.
                    if (questionnaire != null && questionnaire.getReturnCode() == HttpURLConnection.HTTP_OK) {
                        displayQuestionnaire(questionnaire);
                        BaseQuestionnaireFragment.this.questionnaire = questionnaire;
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Checks in the background whether a question exists, without opening the dialog. A failed
     * request changes nothing, so the next onResume tries again.
     */
    private void fetchQuestionnaire(){
        if(questionnaireFinished) return;
        WebServiceUtils.getJobWebService(activity).getQuestion(UserSession.getInstance().getCurrentJobId(), MiscUtils.getLanguageCode(), new Callback<Questionnaire>() {
            @Override
            public void success(Questionnaire questionnaire, Response response) {
                if (!isFragmentActive()) {
                    return;
                }
                if (questionnaire != null){
                    if (questionnaire.getReturnCode() == HttpURLConnection.HTTP_OK){
                        questionnaireLayout.setVisibility(View.VISIBLE);
                        questionnaireShown = true;
                        BaseQuestionnaireFragment.this.questionnaire = questionnaire;
                    } else if (questionnaire.getReturnCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        questionnaireFinished = true;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * The dialog is targeted at this fragment with requestCode, so its result reaches
     * onActivityResult below.
     */
    private void displayQuestionnaire(Questionnaire questionnaire) {
        QuestionnaireModel questionnaireModel = questionnaire.Model;
        QuestionnaireDialogFragment questionnaireDialogFragment = QuestionnaireDialogFragment
                .newInstance(questionnaireModel.Question, questionnaireModel.StatusName,
                        questionnaireModel.QuestionID, questionnaireModel.QuestionNumber,
                        questionnaireModel.TotalCount, questionnaireModel.Selections);
        questionnaireDialogFragment.setTargetFragment(this, requestCode);

        questionnaireDialogFragment.show(activity.getSupportFragmentManager(), "submitQuestionnaire");
        dialogShowing = true;
        questionnaireDialog = new WeakReference<>(questionnaireDialogFragment);
    }

    /**
     * Ends the questionnaire: the banner is hidden and questionnaireFinished stops any further
     * fetches.
     */
    private void showSubmitSuccess() {
        if (!isFragmentActive()) {
            return;
        }

        QuestionnaireDialogFragment.newSuccessInstance().show(activity.getSupportFragmentManager(), "Dialog_SubmitQuestionnaireSuccess");

        questionnaireLayout.setVisibility(View.GONE);
        questionnaireShown = false;
        questionnaireFinished = true;
    }

    /**
     * Sets the service type text from the session. The text changes only when both values are
     * non-null. The type is matched without regard to case. For "Battery" and "Flat Tyre", the
     * service name is appended after " - ". If parseBreakdownService returns null, the raw string
     * is appended instead; for example, type "battery" with service "X" gives the battery label
     * followed by " - X". "Towing" and "Add Fuel" show the type label alone, and any other type
     * leaves the text unchanged.
     */
    protected void updateServiceType() {
        UserSession userSession = UserSession.getInstance();
        String breakdownType = userSession.getBreakdownType();
        String breakdownService = userSession.getBreakdownService();

        if (breakdownType != null && breakdownService != null) {
            if (breakdownType.equalsIgnoreCase("Battery")) {
                MainActivity.BreakdownService b = MiscUtils.parseBreakdownService(breakdownService);
                if (b != null) {
                    serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.BATTERY, activity) + " - " + MiscUtils.getServiceLabel(b, activity));
                } else {
                    serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.BATTERY, activity) + " - " + breakdownService);
                }
            } else if (breakdownType.equalsIgnoreCase("Towing")) {
                serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.TOWING, activity));
            } else if (breakdownType.equalsIgnoreCase("Flat Tyre")) {
                MainActivity.BreakdownService b = MiscUtils.parseBreakdownService(breakdownService);
                if (b != null) {
                    serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.TYRES, activity) + " - " + MiscUtils.getServiceLabel(b, activity));
                } else {
                    serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.TYRES, activity) + " - " + breakdownService);
                }
            } else if (breakdownType.equalsIgnoreCase("Add Fuel")) {
                serviceTypeText.setText(MiscUtils.getTypeLabel(MainActivity.BreakdownType.FUEL, activity));
            }
        }
    }


    /**
     * Does nothing once the views may be gone. ACCEPT sets the bar to 100 but leaves the status
     * text as it was.
     */
    protected void updateJobState(JOB_STATE jobState){
        if(!isFragmentActive())return;
        switch (jobState){
            case START:
                jobStateText.setText(R.string.label_we_are_on_it);
                jobStateProgress.setProgress(33);
                break;
            case ASSIGN:
                jobStateText.setText(R.string.label_almost_there);
                jobStateDescText.setText(getString(R.string.label_technician_ready));
                jobStateProgress.setProgress(66);
                break;
            case ACCEPT:
                jobStateProgress.setProgress(100);
                break;
            case SCHEDULED:
                jobStateText.setText(R.string.label_see_you_soon);
                jobStateProgress.setProgress(100);
                break;
        }

        // Runs after every state change, so the service type text follows the current session
        // values.
        updateServiceType();
    }

    @Override
    public void onActivityResult(int requesCode, int resultCode, Intent data){
        // Only a cancelled result with the questionnaire request code is handled. If data is null,
        // the dialog is marked closed and nothing else happens.
        if (requesCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
            dialogShowing = false;
            if (data != null) {
                boolean hasNext = data.getBooleanExtra("HasNext", false);
                if (hasNext) {
                    // Clearing the cache makes loadQuestionnaire request the next question instead
                    // of reopening the one just answered.
                    questionnaire = null;
                    loadQuestionnaire();
                } else {
                    showSubmitSuccess();
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The short-circuit keeps the reference from being read before a dialog was shown.
        // dismissAllowingStateLoss still works if this runs after the activity has saved its
        // state.
        if (dialogShowing && questionnaireDialog.get() != null && questionnaireDialog.get().isVisible()) {
            questionnaireDialog.get().dismissAllowingStateLoss();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Shows the banner directly if a question is already known. Otherwise it checks the
        // service, and that check returns early once the questionnaire is finished.
        if(!questionnaireShown){
            fetchQuestionnaire();
        }else{
            questionnaireLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.textViewCancel);
        questionnaireLayout = view.findViewById(R.id.layoutQuestionnaire);
        jobStateText = view.findViewById(R.id.textViewJobState);
        jobStateProgress = view.findViewById(R.id.progressBarJobState);
        serviceTypeText = view.findViewById(R.id.textViewServiceType);
        jobStateDescText = view.findViewById(R.id.textViewJobStateDesc);

        // Must follow the lookup of serviceTypeText, which it writes to.
        updateServiceType();
        TextView jobSummaryTextView = view.findViewById(R.id.textViewJobSummary);
        jobSummaryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JobDetailsFragment fragment = JobDetailsFragment.newInstanceWithCancelButton(UserSession.getInstance().getCurrentJobId(), true);
                    replaceFragment(fragment, true);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.trackEvent(screenName, "Cancel");
                    // On Yes, the cancellation dialog is shown for the current job id, but only if
                    // a fragment manager is still available. The confirmation dialog is then
                    // dismissed either way.
                    AlertUtils.showCancelJobDialog(activity, new YesNoDialogFragment.YesNoDialogListener() {
                        @Override
                        public void onYesClicked(DialogFragment cancelDialog) {
                            int id = UserSession.getInstance().getCurrentJobId();

                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                CancelServiceDialogFragment.newInstance(activity, id)
                                        .show(fragmentManager, "CancelJobConfirmationDialog");
                            }

                            cancelDialog.dismiss();
                            activity.trackEvent(screenName, "Cancel - Yes");
                        }

                        @Override
                        public void onNoClicked(DialogFragment cancelDialog) {
                            cancelDialog.dismiss();
                            activity.trackEvent(screenName, "Cancel - No");
                        }
                    });
                }
            });


            questionnaireLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    loadQuestionnaire();
                }
            });



    }


}
