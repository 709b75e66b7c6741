// Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth is not served here): "sends" a 6-digit
// code by keeping and logging it, and reports codeSent on the main looper.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();

    static final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private static volatile String lastSentCode;

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without a verification id and an sms code");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Stand-in only: the code "sent" by the last verifyPhoneNumber call, or null. */
    public static String getLastSentCode() {
        return lastSentCode;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, unit, activity and resend token are ignored, and onVerificationCompleted is never
     * called here, while the SDK may call it on instant verification or SMS auto-retrieval.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect: " + phoneNumber));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(verificationId, code);
        lastSentCode = code;
        Log.i(TAG, "SMS code for " + phoneNumber + ": " + code + " (verification id " + verificationId + ")");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }
}
