// Stand-in for Firebase Auth (firebase-auth is not served here): signs in a phone credential only when
// its code matches the one PhoneAuthProvider "sent" for that verification id; results come as real Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private String languageCode;
    private boolean signedIn;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sent = PhoneAuthProvider.sentCodes.get(credential.verificationId);
        if (sent == null || !sent.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        signedIn = true;
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    /** Stand-in only: whether a credential has been signed in since the last signOut. */
    public boolean isSignedIn() {
        return signedIn;
    }

    public void signOut() {
        signedIn = false;
    }
}
