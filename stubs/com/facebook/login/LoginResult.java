// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: what LoginManager hands to
// FacebookCallback.onSuccess. The app reads the current token instead, so it carries nothing.
package com.facebook.login;

/**
 * Carries nothing, unlike the SDK's LoginResult, which holds the access token and permissions.
 */
public final class LoginResult {
    LoginResult() {
    }
}
