/*
 * On tap, reads the current form through collectFormValues and hands the result straight to
 * saveProfile, so the values saved are whatever the fields hold at click time.
 */
package ralvilin.popup.account;

import android.content.ContentValues;
import android.view.View;

/**
 * ================================================================================================
 * ProfileEditFormSaveListener — same behavior as {@link ProfileEditFormSubmitListener},
 * registered as a separate listener.
 * ================================================================================================
 */
final class ProfileEditFormSaveListener implements View.OnClickListener {

    final ProfileEditFormActivity activity;

    ProfileEditFormSaveListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Collecting must come first; saveProfile receives only this ContentValues, and no confirm
        // dialog runs between the two calls.
        ContentValues values = ProfileEditFormActivity.collectFormValues(activity);
        ProfileEditFormActivity.saveProfile(activity, values);
    }
}
