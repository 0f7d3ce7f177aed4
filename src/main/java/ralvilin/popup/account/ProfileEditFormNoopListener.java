/*
 * Dialog button handler with an empty body, for a ProfileEditFormActivity dialog button that
 * should do nothing beyond the dialog's own handling.
 */
package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * ProfileEditFormNoopListener — no-op button on a {@link ProfileEditFormActivity} dialog.
 * ================================================================================================
 */
final class ProfileEditFormNoopListener implements DialogInterface.OnClickListener {

    /**
     * Stored but never read by onClick.
     */
    final ProfileEditFormActivity activity;

    ProfileEditFormNoopListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { }
}
