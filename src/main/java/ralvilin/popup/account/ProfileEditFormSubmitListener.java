/*
 * Click handler that snapshots the form with collectFormValues and saves it at once through
 * saveProfile, unlike ProfileEditFormConfirmListener, which saves values captured when it was
 * built.
 */
package ralvilin.popup.account;

import android.content.ContentValues;
import android.view.View;

/**
 * ================================================================================================
 * ProfileEditFormSubmitListener — collects the form values and passes them to
 * {@link ProfileEditFormActivity#saveProfile}.
 * ================================================================================================
 */
final class ProfileEditFormSubmitListener implements View.OnClickListener {

    final ProfileEditFormActivity activity;

    ProfileEditFormSubmitListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Values are read on each tap, so edits made after this listener was constructed are
        // included.
        ContentValues values = ProfileEditFormActivity.collectFormValues(activity);
        ProfileEditFormActivity.saveProfile(activity, values);
    }
}
