// Stand-in for the Facebook SDK (com.facebook.android:facebook-login). Facebook sign-in is not
// rebuilt here: a login request ends at once in the registered callback's onError, unless a test
// handed in the account's access token (setTestAccessToken); the login then ends in onSuccess.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private static AccessToken testAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Test hook: the token the next logins succeed with; null brings back the error. */
    public static void setTestAccessToken(AccessToken token) {
        testAccessToken = token;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null && testAccessToken != null) {
            callback.onSuccess(new LoginResult(testAccessToken));
        } else if (callback != null) {
            callback.onError(new FacebookException("Facebook login is not available"));
        }
    }

    public void logOut() {
    }
}
