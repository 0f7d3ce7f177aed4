package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * ProfileEditNoopListener — no-op button click handler for a {@link ProfileEditActivity} dialog.
 * <p><b>Behavior:</b> empty — the dialog is dismissed without any side-effect.</p>
 * ================================================================================================
 */
final class ProfileEditNoopListener implements DialogInterface.OnClickListener {

    final ProfileEditActivity activity;

    ProfileEditNoopListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    /**
     * Empty handler. The AlertDialog dismisses itself after a button callback, so nothing else
     * happens.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) { }
}
