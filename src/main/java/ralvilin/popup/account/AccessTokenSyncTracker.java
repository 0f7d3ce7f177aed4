package ralvilin.popup.account;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

/**
 * ================================================================================================
 * AccessTokenSyncTracker — listens for Facebook {@link AccessToken} changes and forwards the new
 * token to {@link AccessToken#setCurrentAccessToken(AccessToken)}.
 * <p>
 * <b>Pairs with:</b> Created for {@link FacebookLogin}.
 * ================================================================================================
 */
final class AccessTokenSyncTracker extends AccessTokenTracker {

    final FacebookLogin login;

    /**
     * Holds the login, but the callback body never reads it.
     */
    AccessTokenSyncTracker(FacebookLogin login) {
        this.login = login;
    }

    /**
     * Called by the SDK tracker on every token change. newToken is null after a logout and is
     * passed on unchanged.
     */
    @Override
    protected final void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
        // Make the new token the SDK's current token; oldToken is not needed.
        AccessToken.setCurrentAccessToken(newToken);
    }
}
