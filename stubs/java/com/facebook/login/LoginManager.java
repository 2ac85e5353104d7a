// Stand-in for the Facebook SDK's sign-in service. It has no accounts of its own: a sign-in is
// cancelled unless a test's or a run's own call to signInAs has given it one, which it then answers
// with, and it makes none up.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;
    private AccessToken mAccount;
    private String mAccountName;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: the account that the next sign-ins answer with; null ids take it away.
     */
    public void signInAs(String userId, String name, String token) {
        mAccount = userId == null ? null : new AccessToken(token, userId);
        mAccountName = name;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        if (mAccount == null) {
            mCallback.onCancel();
        } else {
            Profile.setCurrentProfile(new Profile(mAccountName));
            mCallback.onSuccess(new LoginResult(mAccount));
        }
    }
}
