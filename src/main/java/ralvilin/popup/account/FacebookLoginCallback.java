/*
 * Reacts to a Facebook login result for FacebookLogin. Cancel and error both clear any pending
 * share flag and show a message. Success passes the current access token to handleAccessToken.
 */
package ralvilin.popup.account;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

final class FacebookLoginCallback implements FacebookCallback {
	final FacebookLogin login;

	FacebookLoginCallback(FacebookLogin login) {
		this.login = login;
	}

	@Override
	public final void onCancel() {
		boolean sharePending = login.appHelper.isSharePending(login.context);
		if (sharePending)
			login.appHelper.clearSharePending(login.context);

		login.showMessage("Login Canceled");

	}

	@Override
	public final void onError(FacebookException exception) {
		boolean sharePending = login.appHelper.isSharePending(login.context);
		if (sharePending)
			login.appHelper.clearSharePending(login.context);

		login.showMessage("Login Failed");
	}

	@Override
	public final void onSuccess(Object result) {
		// The token is read from the SDK's current token, not from the result object. A missing
		// token or token string ends the callback with no message.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.getToken() == null)
			return;

		login.handleAccessToken(accessToken);

	}
}
