package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * SettingsNoopListener — cancel button on a {@link SettingsActivity} dialog.
 * <p>
 * Empty {@code onClick} body — the dialog is dismissed with no side-effect.
 * ================================================================================================
 */
final class SettingsNoopListener implements DialogInterface.OnClickListener {

    /**
     * Held but never read. The empty handler only lets the AlertDialog close itself.
     */
    final SettingsActivity activity;

    SettingsNoopListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // intentional no-op — let the dialog dismiss and the activity stay alive
    }
}
