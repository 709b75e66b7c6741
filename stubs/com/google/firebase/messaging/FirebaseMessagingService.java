// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real one needs the maker's Firebase
// project and Google's push servers, which can't be had here): a plain Service; a run or test delivers
// a message by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
