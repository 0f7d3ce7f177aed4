/*
 * Dialog button handler that starts the photo upload on ProfileEditActivity; the dialog and button
 * index are ignored, so it acts the same on whichever button it is attached to.
 */
package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * ProfileEditConfirmListener — confirm button on a {@link ProfileEditActivity} dialog.
 * <p><b>Behavior:</b> delegates immediately to {@link ProfileEditActivity#uploadPhoto()}.</p>
 * ================================================================================================
 */
final class ProfileEditConfirmListener implements DialogInterface.OnClickListener {

    final ProfileEditActivity activity;

    ProfileEditConfirmListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An instance call, unlike the static helpers the other listeners use for this activity.
        activity.uploadPhoto();
    }
}
