/*
 * Dialog button handler that runs SettingsActivity.performLogout for its activity; unlike
 * LogoutClickListener, it clears no preferences, Facebook session or database before that call.
 */
package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * SettingsConfirmListener — confirm button on a {@link SettingsActivity} dialog.
 * <p>
 * On confirm: calls {@link SettingsActivity#performLogout}.
 * ================================================================================================
 */
final class SettingsConfirmListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    SettingsConfirmListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are ignored, so every click reaches performLogout.
        SettingsActivity.performLogout(activity);
    }
}
