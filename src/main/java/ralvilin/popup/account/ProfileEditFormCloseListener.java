/*
 * View click handler that finishes the form activity on tap; saveProfile is not called here, so
 * only the save and submit listeners persist the form.
 */
package ralvilin.popup.account;

import android.view.View;

/**
 * ================================================================================================
 * ProfileEditFormCloseListener — closes {@link ProfileEditFormActivity} with no save.
 * ================================================================================================
 */
final class ProfileEditFormCloseListener implements View.OnClickListener {

    final ProfileEditFormActivity activity;

    ProfileEditFormCloseListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ends only this form activity.
        activity.finish();
    }
}
