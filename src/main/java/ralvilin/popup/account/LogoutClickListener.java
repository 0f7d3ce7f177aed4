package ralvilin.popup.account;

import android.view.View;

import com.facebook.login.LoginManager;

import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * LogoutClickListener — logs the user out.
 * <p>
 * On click: clears the stored user data, logs out of the Facebook SDK, deletes the local
 * database if present and then calls {@link SettingsActivity#performLogout}.
 * ================================================================================================
 */
final class LogoutClickListener implements View.OnClickListener {

    final SettingsActivity activity;

    LogoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Wipe every persisted piece of user state.
        // The empty-string / 0 / false values are the app's convention for "no value".
        AppSession.setStringPref(activity.context, "userid", "");
        // Each user field is blanked one by one. A new stored field needs its own reset line here.
        AppSession.setUserProfileImage(activity.context, "");
        AppSession.setUserAge(activity.context, "");
        AppSession.setUserEmail(activity.context, "");
        AppSession.setUserFirstName(activity.context, "");
        AppSession.setUserLastName(activity.context, "");
        AppSession.setUserPhone(activity.context, "");
        AppSession.setUserGender(activity.context, "");
        AppSession.setUserAge(activity.context, "");
        // The stored token is blanked separately from the SDK logout below.
        AppSession.setStringPref(activity.context, "AccessToken", "");
        AppSession.saveIntPref(activity.context, "pending_received_requests", 0);
        AppSession.setStringPref(activity.context, "total_credits", "0");
        // LogedIn goes false last among the prefs, after every value it guards has been cleared.
        AppSession.setBoolPref(activity.context, "LogedIn", false);

        // Sign out of the Facebook SDK.
        LoginManager.getInstance().logOut();

        // Delete the local SQLite database file if it exists.
        if (activity.getDatabasePath(AppSession.databaseName).exists()) {
            activity.deleteDatabase(AppSession.databaseName);
        }

        // Runs last, after the prefs, the SDK session and the database have all been cleared.
        SettingsActivity.performLogout(activity);
    }
}
