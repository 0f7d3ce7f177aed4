/*
 * Click handler that ends its ProfileEditActivity by calling finish on the instance passed in at
 * construction; it keeps no other state.
 */
package ralvilin.popup.account;

import android.view.View;

/**
 * ================================================================================================
 * ProfileEditCloseListener — closes {@link ProfileEditActivity} when the close button is tapped.
 * ================================================================================================
 */
final class ProfileEditCloseListener implements View.OnClickListener {

    final ProfileEditActivity activity;

    ProfileEditCloseListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Nothing else runs before finish, so the screen closes as it stands.
        activity.finish();
    }
}
