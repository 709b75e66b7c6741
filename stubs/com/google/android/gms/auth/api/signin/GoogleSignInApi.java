// Stand-in for Google sign-in's GoogleSignInApi (play-services-auth is not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
