/*
 * Shared base for registration screens. It binds the name, phone and email inputs and normalises
 * phone input before checking its length. It runs registration as a one-time WorkManager job that
 * needs a network connection. When the job finishes, its output is sent through a ResultReceiver
 * to three overridable hooks that by default hide the progress bar. While a registration is
 * pending, popBackStack is short-circuited, and the chosen country code is kept across state
 * saves.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.RegistrationListenableWorker;
import com.garnelor.breakdownservice.util.MiscUtils;

public class BaseRegistrationFragment extends BaseFragment{

    protected EditText fullNameInput;
    protected EditText phoneInput;
    protected EditText emailInput;
    protected String countryCode;

    protected RegistrationResultReceiver resultReceiver;

    /**
     * Set when work is enqueued and cleared by the receiver when a result arrives. While true,
     * popBackStack does not call the superclass.
     */
    protected boolean registrationPending = false;

    protected class RegistrationResultReceiver extends ResultReceiver {

        public RegistrationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Status 0 is success, 1 failure and 2 cancelled. Any other code only clears the
            // pending flag. The result message serves as the failure dialog's tag.
            String resultMessage = resultData.getString(RegistrationListenableWorker.RESULT_DATA_KEY);
            // Cleared before the hooks run, so they already see back navigation enabled again.
            registrationPending = false;
            switch (resultCode) {
                case 0:
                    activity.updateDrawerUserInfo();
                    onRegistrationSucceeded();
                    break;
                case 2:
                    activity.updateDrawerUserInfo();
                    onRegistrationCancelled();
                    break;
                case 1:
                    if (isFragmentActive()) {
                        AlertDialogFragment.newInstance(
                                getString(R.string.title_sign_up_failed),
                                getString(R.string.message_sign_up_failed)
                        ).show(activity.getSupportFragmentManager(), resultMessage);
                    }
                    // Runs even when the fragment is inactive and no failure dialog was shown.
                    onRegistrationFailed();
                    break;
            }
        }

    }

    /**
     * Returns without setting the pending flag or showing progress if the Play services check
     * fails.
     */
    protected void startRegistrationWork(){
        if(!activity.checkPlayServices()){
            return;
        }
        registrationPending = true;
        activity.showProgressBar(true);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest registerWorkRequest =
                new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(activity)
                .enqueue(registerWorkRequest);

        WorkManager.getInstance(activity)
                .getWorkInfoByIdLiveData(registerWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null && workInfo.getState().isFinished() ) {
                            String resultMessage = workInfo.getOutputData().getString(RegistrationListenableWorker.RESULT_DATA_KEY);
                            // A missing status, as from cancelled or failed work, reads as 1,
                            // which onReceiveResult treats as failure.
                            int resultCode = workInfo.getOutputData().getInt(RegistrationListenableWorker.RESULT_STATUS_KEY, 1);
                            Bundle result = new Bundle();
                            result.putString(RegistrationListenableWorker.RESULT_DATA_KEY, resultMessage);
                            if (null != resultReceiver) {
                                resultReceiver.send(resultCode, result);
                            }
                        }
                    }
                });
    }

    /**
     * Removes the first "+" and all spaces, then drops one leading zero if more than two digits
     * remain. Example: "012 3456" gives "0123456", which has seven digits, so the result is
     * "123456". "05" is kept as it is.
     */
    protected String getPhoneDigits(EditText editText) {
        String digits = editText.getText().toString().replaceFirst("\\+", "").replace(" ", "");
        // Drop a single leading zero
        return digits.length() > 2 && digits.startsWith("0") ? digits.substring(1) : digits;
    }

    protected String getTrimmedText(EditText editText) {
        // Removes trailing whitespace and every leading zero. Example: "0012 " becomes "12".
        return editText.getText().toString().replaceFirst("\\s+$", "").replaceFirst("^0*", "");
    }

    protected void hideKeyboardFor(EditText editText) {
        MiscUtils.hideKeyboard(activity);
    }

    protected void onRegistrationCancelled() {
        activity.showProgressBar(false);
    }

    protected void onRegistrationFailed() {
        activity.showProgressBar(false);
    }

    protected void onRegistrationSucceeded() {
        activity.showProgressBar(false);
    }

    protected void switchView(View viewToHide, View viewToShow, boolean setFocus) {
        viewToHide.setVisibility(View.GONE);
        viewToShow.setVisibility(View.VISIBLE);
        if (setFocus) {
            viewToShow.requestFocus();
        }
    }

    /**
     * countryCode must be non-null, since equals is called on it. Example: "012 345 678"
     * normalises to "12345678", eight digits, which fails the nine-digit minimum for "60" but
     * passes the seven-digit minimum for any other code.
     */
    protected boolean isPhoneLengthValid(EditText editText, String countryCode) {
        String fullMobileNumber = getPhoneDigits(editText);
        int minLength = (countryCode.equals("60")) ? 9 : 7;
        return fullMobileNumber.length() >= minLength;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A Handler built here uses the current thread's looper, so onReceiveResult runs on that
        // thread.
        resultReceiver = new RegistrationResultReceiver(new Handler());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        applyActionBarStyle(activity, actionBar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Restored in onViewStateRestored, which runs after onViewCreated.
        outState.putString("CountryCode", countryCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        fullNameInput = view.findViewById(R.id.editTextFullName);
        phoneInput = view.findViewById(R.id.editTextPhoneNumber);
        emailInput = view.findViewById(R.id.editTextEmailAddress);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            countryCode = savedInstanceState.getString("CountryCode");
        }
    }

    @Override
    public boolean popBackStack(){
        return registrationPending || super.popBackStack();
    }
}
