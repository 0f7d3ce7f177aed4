/*
 * View click handler that forwards each tap to the static ProfileEditActivity.showPhotoPicker,
 * passing the activity it was built with.
 */
package ralvilin.popup.account;

import android.view.View;

/**
 * ================================================================================================
 * ProfileEditActionListener — opens the photo-picker dialog on tap.
 * ================================================================================================
 */
final class ProfileEditActionListener implements View.OnClickListener {

    final ProfileEditActivity activity;

    ProfileEditActionListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The static helper takes the activity as its argument; this listener holds no other
        // state.
        ProfileEditActivity.showPhotoPicker(activity);
    }
}
