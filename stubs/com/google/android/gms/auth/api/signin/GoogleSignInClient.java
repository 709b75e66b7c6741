// Stand-in for Google sign-in's GoogleSignInClient (play-services-auth is not served here): the sign-in
// Intent carries the account set with GoogleSignIn.setSignedInAccount, so a run or test hands it back
// as the activity result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        GoogleSignInAccount account = GoogleSignIn.signedInAccount;
        if (account != null) {
            intent.putExtra(GoogleSignInAccount.EXTRA_EMAIL, options.isEmailRequested() ? account.getEmail() : null);
            intent.putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, account.getDisplayName());
        }
        return intent;
    }
}
