package ralvilin.popup.account;

import android.content.ContentValues;
import android.content.DialogInterface;

/**
 * ================================================================================================
 * ProfileEditFormConfirmListener — confirm button on a {@link ProfileEditFormActivity} dialog.
 * <p><b>Behavior:</b> calls {@link ProfileEditFormActivity#saveProfile} with
 * the {@code values} payload captured at construction time.</p>
 * ================================================================================================
 */
final class ProfileEditFormConfirmListener implements DialogInterface.OnClickListener {

    final ProfileEditFormActivity activity;
    /**
     * Captured when the dialog is built. Form edits made after that are not included in the save.
     */
    private final ContentValues values;

    ProfileEditFormConfirmListener(ProfileEditFormActivity activity, ContentValues values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is ignored, so any button given this listener saves the captured values.
        ProfileEditFormActivity.saveProfile(activity, values);
    }
}
