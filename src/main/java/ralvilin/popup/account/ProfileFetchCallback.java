package ralvilin.popup.account;

import android.app.AlertDialog;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * ProfileFetchCallback — handles the JSON response from a `GraphRequest` that fetches the user's
 * Facebook profile fields (email, name, id). On success, extracts the fields into the enclosing
 * {@link FacebookLogin}'s instance fields, builds the profile-picture URL, and
 * starts the login via {@link FacebookLogin#startLoginTask(String, boolean)}.
 * <p>
 * Failure path: if the request failed (a null object) or the response has neither a
 * {@code "name"} nor an {@code "id"} field, the callback logs out from the SDK and shows a
 * "Login Failed" dialog whose "ok" button calls {@link FacebookLogin#finish()}.
 * <p>
 * <b>Navigation:</b>
 * <ul>
 *   <li>{@link FailureDismissListener} — finishes {@link #login} when the failure dialog's button is tapped.</li>
 * </ul>
 * ================================================================================================
 */
final class ProfileFetchCallback implements GraphRequest.GraphJSONObjectCallback {

    // --- Data ---
    final FacebookLogin login;
    /**
     * When true, this same flag goes to startLoginTask, and the pending share is cleared after that
     * call returns.
     */
    private final boolean clickOnLogin;

    ProfileFetchCallback(FacebookLogin login, boolean clickOnLogin) {
        this.login = login;
        this.clickOnLogin = clickOnLogin;
    }

    @Override
    public final void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
        // Either key counts as a usable profile. A failed request gives a null object.
        if (jsonObject != null && (jsonObject.has("name") || jsonObject.has("id"))) {

            // --- Success path: extract profile fields and start the login ---
            try {
                // Email is optional. When it is absent, login.email keeps whatever value it
                // already had.
                if (jsonObject.has("email")) {
                    login.email = jsonObject.getString("email");
                }
                // "name" may be absent; "id" is read either way.
                login.userName = jsonObject.optString("name", null);
                login.facebookId = jsonObject.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The SDK profile's 400x400 picture is preferred. Without a current profile, the Graph
            // picture URL is built with facebookId as the path segment.
            Profile currentProfile = Profile.getCurrentProfile();
            if (currentProfile != null) {
                login.imageUrl = currentProfile.getProfilePictureUri(400, 400).toString();
            } else {
                login.imageUrl = "https://graph.facebook.com/" + login.facebookId + "/picture?width=400&height=400";
            }

            // startLoginTask runs first. The pending share is cleared only afterwards, and only
            // when the flag is set.
            login.startLoginTask(null, clickOnLogin);
            if (this.clickOnLogin) {
                login.appHelper.clearSharePending(login.context);
                return;
            }
            return;
        }
        // --- Failure path: the request failed, or the response has neither a name nor an id ---
        LoginManager.getInstance().logOut();
        AlertDialog failed = AppSession.createAlertDialog(login.context, "Login Failed", null);
        failed.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                "ok",
                new FailureDismissListener(this));
        failed.show();
    }
}
