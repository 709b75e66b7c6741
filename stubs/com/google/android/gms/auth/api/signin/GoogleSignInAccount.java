// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth is not served here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    /** Stand-in only: the extras that carry an account in the sign-in Intent. */
    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";

    private final String email;
    private final String displayName;

    public GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
