package ralvilin.popup.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * ButtonActionListener — generic dialog-button handler on the Facebook login screen.
 * <p>
 * Each instance is fully configured at construction time:
 * <ul>
 *   <li>a jump-to-page URL (preferred path);</li>
 *   <li>a next-page URL (secondary path);</li>
 *   <li>a flag passed on to the alert box and the login.</li>
 * </ul>
 * <p>
 * Click dispatch logic (in order):
 * <ol>
 *   <li>If {@code jumpToPageUrl} is non-null → {@link AppSession#closeAndNavigate}.</li>
 *   <li>If {@code nextPageUrl} starts with "{" → JSON alert box via {@link FacebookLogin#showAlertBox}.</li>
 *   <li>If {@code nextPageUrl} is "back" → removes the target fragment or finishes the target activity.</li>
 *   <li>If {@code nextPageUrl} is "scanad://cancelswaplogin" → clears the profile fields and resets the login.</li>
 *   <li>If {@code nextPageUrl} is "scanad://swaplogin" → starts the login again.</li>
 *   <li>Otherwise → opens the URL via {@link AppSession#openUrl}.</li>
 * </ol>
 * <p>
 * <b>Pairs with:</b> Used by {@link FacebookLogin#showAlertBox(Context, JSONObject, Object, boolean)}
 * within this package.
 * ================================================================================================
 */
final class ButtonActionListener implements DialogInterface.OnClickListener {

    // --- Data ---
    final FacebookLogin login;
    /**
     * A non-null jumpToPageUrl takes precedence over nextPageUrl. With both null, a click does nothing.
     */
    private final String jumpToPageUrl;
    private final Context context;
    /**
     * May be a Fragment, an Activity or anything else. Only the "back" path checks its type.
     */
    private final Object target;
    private final String nextPageUrl;
    /**
     * Passed on to a nested alert box and to a restarted login.
     */
    private final boolean clickOnLogin;

    ButtonActionListener(FacebookLogin login, String jumpToPageUrl, Context context, Object target,
                         String nextPageUrl, boolean clickOnLogin) {
        this.login = login;
        this.jumpToPageUrl = jumpToPageUrl;
        this.context = context;
        this.target = target;
        this.nextPageUrl = nextPageUrl;
        this.clickOnLogin = clickOnLogin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // --- Jump path: delegate to closeAndNavigate ---
        if (jumpToPageUrl != null) {
            login.appHelper.closeAndNavigate(context, target, jumpToPageUrl);
            return;
        }

        // --- URL path: inspect nextPageUrl for special values ---
        if (nextPageUrl != null) {

            // Sub-path 1: JSON alert configuration
            if (nextPageUrl.startsWith("{")) {
                // A value starting with "{" must be a complete JSON object. A parse failure is
                // logged and the click ends there.
                try {
                    login.showAlertBox(context, new JSONObject(nextPageUrl), target, clickOnLogin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Sub-path 2: "back" navigation
            if (nextPageUrl.equals("back")) {
                // A Fragment target requires context to be a FragmentActivity, or the cast throws.
                if (target instanceof Fragment) {
                    ((FragmentActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .remove((Fragment) target)
                            .commit();
                    return;
                } else if (target instanceof Activity) {
                    ((Activity) target).finish();
                    return;
                } else {
                    // Any other target type makes "back" a no-op.
                    return;
                }
            }

            // Sub-path 3: "scanad://cancelswaplogin" — cancel the login swap
            if (nextPageUrl.equals("scanad://cancelswaplogin")) {
                // All four profile fields are cleared before the reset, so no field from the
                // previous user carries over.
                login.email = null;
                login.userName = null;
                login.facebookId = null;
                login.imageUrl = null;
                login.clearAccessToken();
                login.clearBusy();
                login.logOutAndFinish();
                return;
            }

            // Sub-path 4: "scanad://swaplogin" — start the login again with an empty value
            if (nextPageUrl.equals("scanad://swaplogin")) {
                // Passes an empty string here, whereas the profile callback passes null.
                login.startLoginTask("", clickOnLogin);
                return;
            }

            // Sub-path 5: default — open the URL
            AppSession.openUrl(nextPageUrl, context, null);
        }
    }
}
