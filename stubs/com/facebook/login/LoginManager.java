// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook sign-in). There is no
// Facebook account here, so logInWithReadPermissions ends in the registered callback's
// onCancel() (posted to the main looper), unless a test gave an account first.
//
// Test hook: LoginManager.setTestAccount(id, name, email) sets the account a login signs in
// (id null: none again). Then a login makes a new current AccessToken (a fresh token string, the
// asked permissions, the account's id) and a current Profile, and calls onSuccess(LoginResult).
// logOut() clears the current token and profile; the account stays set until the test clears it.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;
    private static Profile testAccount;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public static synchronized void setTestAccount(String id, String name, String email) {
        testAccount = id == null ? null : new Profile(id, name, email);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final Profile account;
        synchronized (LoginManager.class) {
            account = testAccount;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), account.getId(), permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(account);
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
