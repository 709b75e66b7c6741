// Stand-in for the Facebook SDK's LoginManager (the Facebook SDK is not served here): logIn starts an
// Intent for result; when a run or test hands RESULT_OK back, the account set with
// FacebookSdk.setAccount signs in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    public static LoginManager getInstance() {
        return instance;
    }

    private static int getLoginRequestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset();
    }

    /**
     * Starts a plain Intent that nothing in the app handles, so the result must be handed back by
     * a run or test, not by the SDK's login screen.
     */
    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, getLoginRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * A manager that is not a CallbackManagerImpl fails this cast with ClassCastException, where
     * the SDK throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(getLoginRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK) {
                            callback.onCancel();
                            return true;
                        }
                        String userId = FacebookSdk.getAccountId();
                        if (userId == null) {
                            callback.onError(new FacebookException("Login failed: no account"));
                            return true;
                        }
                        List<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
                        // Every requested permission is granted; the SDK grants only those the
                        // user accepted.
                        AccessToken token = new AccessToken(userId,
                                permissions != null ? permissions : new ArrayList<String>());
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                        return true;
                    }
                });
    }
}
