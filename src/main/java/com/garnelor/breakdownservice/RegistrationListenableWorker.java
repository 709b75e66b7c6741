/*
 * A WorkManager worker that fetches the current Firebase Cloud Messaging token, passes it to
 * Freshchat and, for a registered user, sends a consumer registration carrying that token and a
 * device identifier to the backend. startWork returns a SettableFuture at once, and a later
 * callback completes it: the token task's complete, failure or cancel listener, or the Retrofit
 * success or failure callback. Each result it sets is Result.success, with output Data holding a
 * status code (0 registered, 2 for return code 201, 1 for the other outcomes) and a message or
 * user id. The input flag saveTokenRegistered decides whether the token flags in default
 * SharedPreferences are rewritten after the backend answers.
 */
package com.garnelor.breakdownservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garnelor.breakdownservice.model.ConsumerRegistrationRequest;
import com.garnelor.breakdownservice.model.SignupResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationListenableWorker extends ListenableWorker {

    /**
     * Output Data key for the integer status code: 0, 1 or 2 as set in startWork.
     */
    public static final String RESULT_STATUS_KEY = "com.garnelor.breakdownservice.RESULT_STATUS_KEY";
    /**
     * Output Data key for the string payload: the user id on success, or a human-readable reason
     * otherwise.
     */
    public static final String RESULT_DATA_KEY = "com.garnelor.breakdownservice.RESULT_DATA_KEY";

    private static final String TAG = "RegIntentService";
    /**
     * Kept so that Freshchat, preferences and the tracking helpers can use it; logEvent casts it
     * to MyApplication.
     */
    private Context context;
    /**
     * Read from the input Data on every startWork run; only when true do the callbacks write
     * registerToken, updateToken and updateFCMTokenTopicReferral.
     */
    private boolean tokenRegistered = false;

    public RegistrationListenableWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Static, so it can be called without a worker instance. The catch covers only exceptions
     * thrown synchronously; unsubscribeFromTopic returns a Task that is not awaited, so its
     * asynchronous failures are not logged here.
     */
    public static void unsubscribeTopics() {
        try {
            for (String topic : Settings.topics) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } catch (Exception e) {
            Log.d(TAG, "*****Failed to unSubscribeTopics", e);
        }
    }

    /**
     * Prefers Secure.ANDROID_ID and falls back to the build fingerprint when it is null or an
     * empty string.
     */
    private static String getDeviceId(Context context) {
        String androidId = getAndroidId(context);
        return androidId == null || androidId.isEmpty() ? getDeviceFingerprint() : androidId;
    }

    private static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    // Serial number followed by one digit per build property (its length modulo 10).
    private static String getDeviceFingerprint() {
        String fingerprint = "";
        fingerprint += android.os.Build.SERIAL;
        fingerprint += "::";
        // For example, a 12-character PRODUCT adds the digit 2 and a 10-character one adds 0, so
        // the part after "::" always has exactly seven digits.
        fingerprint += (android.os.Build.PRODUCT.length() % 10);
        fingerprint += (android.os.Build.BOARD.length() % 10);
        fingerprint += (android.os.Build.BRAND.length() % 10);
        fingerprint += (android.os.Build.CPU_ABI.length() % 10);
        fingerprint += (android.os.Build.DEVICE.length() % 10);
        fingerprint += (android.os.Build.MANUFACTURER.length() % 10);
        fingerprint += (android.os.Build.MODEL.length() % 10);
        return fingerprint;
    }

    /**
     * Status and message travel together so that any observer of the work can read both from the
     * output Data.
     */
    private Data buildResultData(int statusCode, String msg) {
        return new Data.Builder()
                .putString(RESULT_DATA_KEY, msg)
                .putInt(RESULT_STATUS_KEY, statusCode)
                .build();
    }

    /**
     * Calls subscribeToTopic for each entry in Settings.topics without waiting on the returned
     * tasks.
     */
    private void subscribeTopics() {
        for (String topic : Settings.topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The future starts pending and is returned at the end of the method; WorkManager treats
        // the work as running until a callback sets it.
        final SettableFuture<Result> future = SettableFuture.create();
        logEvent("onHandleIntent");
        // Defaults to false when the caller did not supply the key.
        tokenRegistered = getInputData().getBoolean("saveTokenRegistered", false);
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        try {
            // getToken runs asynchronously; the surrounding try only catches exceptions thrown
            // while starting the task or attaching listeners, not those raised later inside the
            // listeners.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // An unsuccessful task leaves the future to the failure or cancel
                            // listener, which set status 1.
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                Log.i(TAG, "FCM Registration Token received");
                                // An empty token skips Freshchat, registration and topic
                                // subscription and ends at the else branch with status 1.
                                if (!token.isEmpty()) {
                                    Log.i(TAG, "FCM Registration Token received");

                                    Freshchat.getInstance(context).setPushRegistrationToken(token);

                                    // Makes sure the session is loaded from storage before
                                    // getInstance is read below.
                                    if (!UserSession.isUserSessionInitialized()) {
                                        UserSession.load(getApplicationContext());
                                    }
                                    final UserInfo userInfo = UserSession.getInstance().getUserInfo();
                                    // Built from the stored user info plus the fresh token and
                                    // device id; FreshchatRestoreID is set on the request but is
                                    // not copied into the tracking JSON below.
                                    ConsumerRegistrationRequest request = new ConsumerRegistrationRequest();
                                    request.UserName = userInfo.getUserName();
                                    request.Email = userInfo.getEmail();
                                    request.CountryCode = userInfo.getCountryCode();
                                    request.PhoneNumber = userInfo.getPhoneNumber();
                                    request.gcmregid = token;
                                    request.deviceId = getDeviceId(getApplicationContext());
                                    request.PhoneVerified = userInfo.getPhoneVerified();
                                    request.Source = "ANDROID";
                                    request.ReferralCode = userInfo.getReferralCode();
                                    request.FreshchatRestoreID = Freshchat.getInstance(context).getUser().getRestoreId();

                                    // A copy of the request fields sent only to tracking events;
                                    // the callbacks later add ReturnCode or Error to it.
                                    final JSONObject data = new JSONObject();
                                    try {
                                        data.put("UserName", request.UserName);
                                        data.put("Email", request.Email);
                                        data.put("CountryCode", request.CountryCode);
                                        data.put("PhoneNumber", request.PhoneNumber);
                                        data.put("gcmregid", request.gcmregid);
                                        data.put("deviceId", request.deviceId);
                                        data.put("PhoneVerified", request.PhoneVerified);
                                        data.put("Source", request.Source);
                                        data.put("ReferralCode", request.ReferralCode);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }

                                    // The token is already passed to Freshchat and the payload
                                    // already built, but an unregistered user stops here as a
                                    // failure and no backend call is made.
                                    if (!UserSession.isUserRegistered()) {
                                        Log.i(TAG, "Not register yet, ignoring ");
                                        // Reported as a successful work result; the status code 1
                                        // carries the outcome.
                                        future.set(Result.success(buildResultData(1, "Consumer not registered yet.")));
                                        return;
                                    }

                                    logEvent("consumerRegister");
                                    // Retrofit 1 asynchronous call: it returns immediately, and
                                    // success or failure runs later and sets the future.
                                    WebServiceUtils.getBreakdownServiceWebService(getApplicationContext())
                                            .consumerRegister(request, new retrofit.Callback<SignupResponse>() {
                                                @Override
                                                public void success(SignupResponse signupResponse, Response response) {
                                                    try {
                                                        // A JSONException here is only printed; the event is
                                                        // still logged without ReturnCode.
                                                        data.put("ReturnCode", signupResponse.getReturnCode());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    logEventWithData("consumerRegister Success", data);

                                                    // For example, ReturnCode 200 with UserID 57 stores
                                                    // id 57 and outputs (0, "57"); ReturnCode 200 with
                                                    // UserID 0 falls through to the final else and
                                                    // unregisters the session.
                                                    if (signupResponse.getReturnCode() == 200 && signupResponse.getUserID() > 0) { // Registered Successfully
                                                        userInfo.setUserId(signupResponse.getUserID());
                                                        // The flag is cleared before register and save, so
                                                        // the persisted session no longer counts as right
                                                        // after registration.
                                                        if (userInfo.isRightAfterRegistration()) {
                                                            userInfo.setRightAfterRegistration(false);
                                                        }
                                                        // register updates the in-memory session and save
                                                        // persists it; both must run so the id survives a
                                                        // process restart.
                                                        UserSession.register(userInfo);
                                                        UserSession.save(getApplicationContext());
                                                        if (tokenRegistered) {
                                                            // Each flag uses its own edit and apply, so the
                                                            // three writes are queued separately and applied
                                                            // asynchronously.
                                                            sharedPreferences.edit().putBoolean("registerToken", true).apply();
                                                            sharedPreferences.edit().putBoolean("updateToken", true).apply();
                                                            sharedPreferences.edit().putBoolean("updateFCMTokenTopicReferral", true).apply();
                                                        }
                                                        future.set(Result.success(buildResultData(0, String.valueOf(signupResponse.getUserID()))));
                                                    } else if (signupResponse.getReturnCode() == 201) {
                                                        // Same handling as the 200 branch except that the
                                                        // user id is not checked for being positive and the
                                                        // status is 2, so 201 with UserID 0 still registers
                                                        // with id 0.
                                                        userInfo.setUserId(signupResponse.getUserID());
                                                        if (userInfo.isRightAfterRegistration()) {
                                                            userInfo.setRightAfterRegistration(false);
                                                        }
                                                        UserSession.register(userInfo);
                                                        UserSession.save(getApplicationContext());
                                                        if (tokenRegistered) {
                                                            sharedPreferences.edit().putBoolean("registerToken", true).apply();
                                                            sharedPreferences.edit().putBoolean("updateToken", true).apply();
                                                            sharedPreferences.edit().putBoolean("updateFCMTokenTopicReferral", true).apply();
                                                        }
                                                        future.set(Result.success(buildResultData(2, String.valueOf(signupResponse.getUserID()))));
                                                    } else {
                                                        // Any other return code clears and persists the
                                                        // session, so the user counts as unregistered
                                                        // afterwards.
                                                        UserSession.unregister(getApplicationContext());
                                                        UserSession.save(getApplicationContext());
                                                        if (tokenRegistered) {
                                                            sharedPreferences.edit().putBoolean("registerToken", false).apply();
                                                            sharedPreferences.edit().putBoolean("updateToken", false).apply();
                                                            sharedPreferences.edit().putBoolean("updateFCMTokenTopicReferral", false).apply();
                                                        }
                                                        future.set(Result.success(buildResultData(1, "Bad Request to register consumer.")));
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    try {
                                                        // The error text is recorded only for tracking; the
                                                        // worker output carries a fixed message.
                                                        data.put("Error", error.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    logEventWithData("consumerRegister failure", data);
                                                    // A network or HTTP failure unregisters only a user
                                                    // still flagged as right after registration; an
                                                    // existing user keeps the session.
                                                    if (userInfo.isRightAfterRegistration()) {
                                                        UserSession.unregister(getApplicationContext());
                                                        UserSession.save(getApplicationContext());
                                                    }
                                                    // On failure the token flags are set to false, but
                                                    // only when the input flag asked for them to be
                                                    // written.
                                                    if (tokenRegistered) {
                                                        sharedPreferences.edit().putBoolean("registerToken", false).apply();
                                                        sharedPreferences.edit().putBoolean("updateToken", false).apply();
                                                        sharedPreferences.edit().putBoolean("updateFCMTokenTopicReferral", false).apply();
                                                    }
                                                    future.set(Result.success(buildResultData(1, "Call Registration WS Failed.")));
                                                }
                                            });

                                    // After registering token to the backend, we should now subscribe to FCM topics
                                    subscribeTopics();

                                    // Written as soon as consumerRegister returns, before its
                                    // callback runs, so it is true whatever the backend later
                                    // answers; only the outer catch writes false.
                                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                                } else {
                                    logEvent("fcm token empty");
                                    future.set(Result.success(buildResultData(1, "FCM token empty.")));
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed token fetch reports the same status and message as a failed
                            // backend call.
                            future.set(Result.success(buildResultData(1, "Call Registration WS Failed.")));
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // Cancellation of the token task is reported the same way as a
                            // failure.
                            future.set(Result.success(buildResultData(1, "Call Registration WS Failed.")));
                        }
                    });
        } catch (Exception e) {
            // Reached only for exceptions raised synchronously while requesting the token or
            // attaching listeners.
            Log.d(TAG, "Failed to complete token refresh", e);
            // Written synchronously here, before the future is completed below.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            final JSONObject data = new JSONObject();
            try {
                data.put("Error", e.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            logEventWithData("consumerRegister failure", data);
            future.set(Result.success(buildResultData(1, "Failed to complete token refresh. " + e.toString())));
        }
        // Returned while still pending; one of the callbacks above completes it.
        return future;
    }

    /**
     * Throws ClassCastException if the worker context is not the MyApplication instance.
     */
    public void logEvent(String eventName) {
        ((MyApplication) context).getTrackingUtils().trackSystemEvent(eventName);
    }

    public void logEventWithData(String eventName, JSONObject data) {
        ((MyApplication) context).getTrackingUtils().trackSystemEventWithData(eventName, data);
    }
}
