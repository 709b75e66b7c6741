/*
 * Receives push messages and new registration tokens. Each message is routed by its data map. An
 * account message becomes a "PhoneVerify" broadcast carrying its messageType. Otherwise, any
 * message with a jobStatus becomes a "JobUpdate" broadcast with its parsed ids and scheduled time,
 * and any other message is dropped. A new token schedules a one-off background request that runs
 * only once a network connection is available.
 */
package com.garnelor.breakdownservice;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns pushes into the local broadcasts MainActivity listens for: "PhoneVerify" for an account
 * message (messageType phoneverify or infoupdate), "JobUpdate" for a job status. A new token is
 * sent to the server through RegistrationListenableWorker.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Message received: " + data);

        // messageType is checked first, so a message that carries both an account messageType and
        // a jobStatus is sent only as PhoneVerify.
        String messageType = data.get("messageType");
        if ("phoneverify".equals(messageType) || "infoupdate".equals(messageType)) {
            Intent intent = new Intent("PhoneVerify");
            intent.putExtra("messageType", messageType);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (data.get("jobStatus") != null) {
            Intent intent = new Intent("JobUpdate");
            // userId and jobId must be decimal integer strings. A missing or non-numeric value
            // makes Integer.parseInt throw NumberFormatException, and no JobUpdate broadcast is
            // sent.
            intent.putExtra("userId", Integer.parseInt(data.get("userId")));
            intent.putExtra("jobStatus", data.get("jobStatus"));
            intent.putExtra("jobId", Integer.parseInt(data.get("jobId")));
            // The scheduled time is passed on as the raw string and is null when the message has
            // none.
            intent.putExtra("scheduled_timestamp", data.get("scheduled_timestamp"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        // The worker reads the token itself and registers it with the consumer's details.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The worker's only input is the saveTokenRegistered flag set to true; the token argument
        // is not put into the data.
        Data data = new Data.Builder()
                .putBoolean("saveTokenRegistered", true)
                .build();
        OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        // Plain enqueue, not unique work, so each token refresh adds its own request.
        WorkManager.getInstance(this).enqueue(myWork);
    }
}
