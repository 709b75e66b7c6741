// Stand-in for Google sign-in's GoogleSignIn (play-services-auth is not served here); the account that
// signs in is the one a run or test sets with setSignedInAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    static volatile GoogleSignInAccount signedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Stand-in only: the account the next sign-in returns; null makes it fail. */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
