// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: what LoginManager hands to
// FacebookCallback.onSuccess, the token the login made current.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
