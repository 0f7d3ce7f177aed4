// Stand-in for the Facebook SDK's com.facebook.FacebookCallback: the outcome of a login or a
// game request (see LoginManager and share.widget.GameRequestDialog).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
