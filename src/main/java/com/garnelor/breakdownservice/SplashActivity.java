/*
 * Routes the app at startup. A stored session is loaded if it is not in memory. A registered user
 * has a phone number that starts with zero checked by the server, and then goes to MainActivity.
 * Otherwise a "code" query parameter on the launch Intent's URI is verified by the server; on
 * success a new UserInfo is registered and saved, a network-constrained
 * RegistrationListenableWorker is enqueued, and its finished output is forwarded through
 * RegistrationResultReceiver. Result codes 0 or 2 lead to fetchConsumerInfo, which loads the
 * consumer, the vehicles and the latest pending job into the session before opening MainActivity;
 * code 1 and every verification failure open SignInActivity.
 */
package com.garnelor.breakdownservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.PendingJobDetail;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.model.VerifyAuthInput;
import com.garnelor.breakdownservice.model.VerifyAuthResponse;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created only when a code is present; the WorkInfo observer sends the worker's result through
     * it, and onReceiveResult then picks the next screen.
     */
    protected RegistrationResultReceiver registrationReceiver;

    /**
     * Needs a registered UserSession with user info, because the country code and phone number are
     * read from it; it is reached only after onCreate has registered one.
     */
    private void fetchConsumerInfo() {
        WebServiceUtils.getBreakdownServiceWebService(this).getConsumerInfoAndVehicles(
                UserSession.getInstance().getUserInfo().getCountryCode(),
                UserSession.getInstance().getPhoneNo(),
                new Callback<ConsumerVehiclesResponse>() {
                    @Override
                    public void success(ConsumerVehiclesResponse consumerResponse, Response response) {

                        // The response can arrive after the activity started finishing; returning
                        // here avoids saving and navigating from a dead screen.
                        if (isFinishing()) {
                            return;
                        }

                        // Replaces the session's user with the server's ConsumerInfo and marks the
                        // phone as verified, since this path follows a verified code.
                        UserSession.register(consumerResponse.ConsumerInfo);
                        UserSession.getInstance().getUserInfo().setPhoneVerified(true);

                        ArrayList<Vehicle> vehicles = consumerResponse.VehicleList;

                        for (Vehicle v : vehicles) {
                            UserSession.getInstance().addVehicle(v);
                        }

                        // Saved before the pending-job lookup so that the vehicles persist even if
                        // that second call fails.
                        UserSession.save(SplashActivity.this);

                        // With at least one vehicle the pending job is looked up; with none,
                        // MainActivity opens with DisplayAddCar.
                        if (!vehicles.isEmpty()) {
                            int userID = UserSession.getInstance().getUserID();
                            WebServiceUtils.getJobWebService(SplashActivity.this).getPendingJobDetails(userID,
                                    new Callback<PendingJobResponse>() {
                                        @Override
                                        public void success(PendingJobResponse pendingJobResponse, Response response) {
                                            if (isFinishing()) {
                                                return;
                                            }

                                            // Try to get the last known status from server.
                                            if (pendingJobResponse.getReturnCode() == 200) {
                                                if (pendingJobResponse.List != null
                                                        && !pendingJobResponse.List.isEmpty()) {
                                                    // The last entry is treated as the current job, for
                                                    // example index 2 in a list of three.
                                                    PendingJobDetail pendingJob = pendingJobResponse.List
                                                            .get(pendingJobResponse.List.size() - 1);

                                                    UserSession userSession = UserSession.getInstance();

                                                    if (userSession != null) {
                                                        // Each known status sets a fixed state code, and any
                                                        // other status falls to 3; only SCHEDULED also
                                                        // stores ScheduledTimestamp.
                                                        switch (pendingJob.Status) {
                                                            case "NEW":
                                                                userSession.setCurrentUserState(2);
                                                                break;
                                                            case "ASSIGNED":
                                                                userSession.setCurrentUserState(11);
                                                                break;
                                                            case "REASSIGNED":
                                                                userSession.setCurrentUserState(5);
                                                                break;
                                                            case "SCHEDULED":
                                                                userSession.setCurrentUserState(12);
                                                                userSession.setScheduledTime(pendingJob.ScheduledTimestamp);
                                                                break;
                                                            default:
                                                                userSession.setCurrentUserState(3);
                                                                break;
                                                        }

                                                        // The job id is stored whatever the status, and then
                                                        // the session is saved.
                                                        userSession.setCurrentJobId(pendingJob.JobRequestID);

                                                        UserSession.save(SplashActivity.this);
                                                    }
                                                }
                                            }

                                            // Navigation happens whether or not the return code
                                            // was 200 or the list had entries.
                                            navigateToMainAddCar();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            if (isFinishing()) {
                                                return;
                                            }

                                            navigateToMainAddCar();
                                        }
                                    });
                        } else {
                            // Navigate directly to Add Car screen on MainActivity
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            intent.putExtra("DisplayAddCar", true);
                            // NEW_TASK with CLEAR_TASK empties the task, so MainActivity becomes
                            // its only activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike success, this path has no isFinishing check; it opens
                        // MainActivity without the add-car extra.
                        navigateToMainAddCar();
                    }
                });
    }

    private void validatePhoneNumber() {
        UserInfo userInfo = UserSession.getInstance().getUserInfo();

        // Only numbers that start with "0" after trimming are sent for validation; the others go
        // straight to MainActivity.
        if (userInfo != null && userInfo.getPhoneNumber().trim().startsWith("0")) {
            WebServiceUtils.getBreakdownServiceWebService(this).postPhoneNumberValidate(userInfo, new Callback<BaseResponse>() {
                @Override
                public void success(BaseResponse baseResponse, Response response) {
                    // The stripped number is set only on the in-memory userInfo after a successful
                    // call; no UserSession.save follows here.
                    String phoneNo = MiscUtils.stripLeadingZeros(userInfo.getPhoneNumber().trim());

                    userInfo.setPhoneNumber(phoneNo);

                    navigateToMainTask();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed validation still continues to MainActivity and leaves the number
                    // unchanged.
                    navigateToMainTask();
                }
            });
        } else {
            navigateToMainTask();
        }
    }

    private void navigateToMainTask() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // If a MainActivity is already in the task, the activities above it are cleared and it
        // receives this intent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void navigateToMainAddCar() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void navigateToSignIn() {
        // Started with no flags, so sign-in joins the current task; finish removes the splash from
        // the back stack.
        startActivity(new Intent(SplashActivity.this, SignInActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A session not yet in memory is loaded from storage before isUserRegistered checks it.
        if (!UserSession.isUserSessionInitialized()) {
            UserSession.load(SplashActivity.this);
        }

        if (UserSession.isUserRegistered()) {
            validatePhoneNumber();
        } else {
            Intent intent = getIntent();

            if (intent != null) {
                Uri data = intent.getData();

                if (data != null) {
                    // A missing code, URI or Intent each leads to the sign-in screen.
                    String code = data.getQueryParameter("code");

                    if (code != null) {
                        // Built before verifyAuth so that the worker observer has a receiver to
                        // send through.
                        registrationReceiver = new RegistrationResultReceiver(new Handler());

                        WebServiceUtils.getBreakdownServiceWebService(this).verifyAuth(new VerifyAuthInput(code),
                                new Callback<VerifyAuthResponse>() {
                                    @Override
                                    public void success(VerifyAuthResponse verifyAuthResponse, Response response) {

                                        // A null response or any return code other than 200 sends
                                        // the user to sign in.
                                        if (verifyAuthResponse != null && verifyAuthResponse.getReturnCode() == 200) {
                                            UserInfo userInfo = new UserInfo(verifyAuthResponse.Item.UserName,
                                                    verifyAuthResponse.Item.CountryCode,
                                                    verifyAuthResponse.Item.PhoneNumber.trim(),
                                                    verifyAuthResponse.Item.Email, "");

                                            userInfo.setPhoneVerified(true);
                                            userInfo.setRightAfterRegistration(true);

                                            UserSession.register(userInfo);

                                            UserSession.save(SplashActivity.this);

                                            // The worker waits until the device has a network
                                            // connection.
                                            Constraints constraints = new Constraints.Builder()
                                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                                    .build();

                                            WorkRequest myWork =
                                                    new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class)
                                                            .setConstraints(constraints)
                                                            .build();

                                            WorkManager.getInstance(SplashActivity.this).enqueue(myWork);

                                            // The observer is tied to this activity's lifecycle,
                                            // so LiveData stops delivering updates once the
                                            // activity is destroyed.
                                            WorkManager.getInstance(SplashActivity.this).getWorkInfoByIdLiveData(myWork.getId())
                                                    .observe(
                                                            SplashActivity.this,
                                                            new Observer<WorkInfo>() {
                                                                @Override
                                                                public void onChanged(WorkInfo workInfo) {
                                                                    if (workInfo != null) {
                                                                        // Only finished states are forwarded; if the output
                                                                        // lacks the status key, resultCode defaults to 0,
                                                                        // which leads to fetchConsumerInfo.
                                                                        if (workInfo.getState().isFinished()) {
                                                                            String resultData = workInfo.getOutputData().getString(RegistrationListenableWorker.RESULT_DATA_KEY);
                                                                            int resultCode = workInfo.getOutputData().getInt(RegistrationListenableWorker.RESULT_STATUS_KEY, 0);

                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putString(RegistrationListenableWorker.RESULT_DATA_KEY, resultData);

                                                                            if (registrationReceiver != null) {
                                                                                registrationReceiver.send(resultCode, bundle);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                    );
                                        } else {
                                            navigateToSignIn();
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        navigateToSignIn();
                                    }
                                });
                    } else {
                        navigateToSignIn();
                    }
                } else {
                    navigateToSignIn();
                }
            } else {
                navigateToSignIn();
            }
        }
    }

    protected class RegistrationResultReceiver extends ResultReceiver {
        public RegistrationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Code 1 opens sign-in, and 0 or 2 fetch the consumer data; any other code is ignored
            // and leaves the splash showing.
            switch (resultCode) {
                case 1:
                    navigateToSignIn();
                    break;
                case 2:
                case 0:
                    fetchConsumerInfo();
                    break;
            }
        }
    }
}
