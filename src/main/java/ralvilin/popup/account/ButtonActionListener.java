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
 *   <li>a named action string (preferred path);</li>
 *   <li>an action URL (secondary path);</li>
 *   <li>a flag passed on to the alert box and the login.</li>
 * </ul>
 * <p>
 * Click dispatch logic (in order):
 * <ol>
 *   <li>If {@code action} is non-null → {@link AppSession#closeAndNavigate}.</li>
 *   <li>If {@code actionUrl} starts with "{" → JSON alert box via {@link FacebookLogin#showAlertBox}.</li>
 *   <li>If {@code actionUrl} is "back" → removes the target fragment or finishes the target activity.</li>
 *   <li>If {@code actionUrl} is "scanad://cancelswaplogin" → clears the profile fields and resets the login.</li>
 *   <li>If {@code actionUrl} is "scanad://swaplogin" → starts the login again.</li>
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
     * A non-null action takes precedence over actionUrl. With both null, a click does nothing.
     */
    private final String action;
    private final Context context;
    /**
     * May be a Fragment, an Activity or anything else. Only the "back" path checks its type.
     */
    private final Object target;
    private final String actionUrl;
    /**
     * Passed on to a nested alert box and to a restarted login.
     */
    private final boolean reloadAfter;

    ButtonActionListener(FacebookLogin login, String action, Context context, Object target,
                         String actionUrl, boolean reloadAfter) {
        this.login = login;
        this.action = action;
        this.context = context;
        this.target = target;
        this.actionUrl = actionUrl;
        this.reloadAfter = reloadAfter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // --- Named-action path: delegate to closeAndNavigate ---
        if (action != null) {
            login.appHelper.closeAndNavigate(context, target, action);
            return;
        }

        // --- URL path: inspect actionUrl for special values ---
        if (actionUrl != null) {

            // Sub-path 1: JSON alert configuration
            if (actionUrl.startsWith("{")) {
                // A value starting with "{" must be a complete JSON object. A parse failure is
                // logged and the click ends there.
                try {
                    login.showAlertBox(context, new JSONObject(actionUrl), target, reloadAfter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Sub-path 2: "back" navigation
            if (actionUrl.equals("back")) {
                // A Fragment target requires context to be a FragmentActivity, or the cast throws.
                if (target instanceof Fragment) {
                    FragmentActivity _context = (FragmentActivity) context;
                    _context.getSupportFragmentManager()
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
            if (actionUrl.equals("scanad://cancelswaplogin")) {
                // All four profile fields are cleared before the reset, so no field from the
                // previous user carries over.
                login.email = null;
                login.userName = null;
                login.extraInfo = null;
                login.imageUrl = null;
                login.clearAccessToken();
                login.clearBusy();
                login.logOutAndFinish();
                return;
            }

            // Sub-path 4: "scanad://swaplogin" — start the login again with an empty value
            if (actionUrl.equals("scanad://swaplogin")) {
                // Passes an empty string here, whereas the profile callback passes null.
                login.startLoginTask("", reloadAfter);
                return;
            }

            // Sub-path 5: default — open the URL
            AppSession.openUrl(actionUrl, context, null);
        }
    }
}
