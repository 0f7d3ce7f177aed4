package ralvilin.popup.account;

import android.view.View;

import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * ProfileEditFormOpenListener — navigates to the profile-edit-form URL when tapped.
 * ================================================================================================
 */
final class ProfileEditFormOpenListener implements View.OnClickListener {

    final ProfileEditActivity activity;

    ProfileEditFormOpenListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the activity's context field rather than the activity itself, with null as the
        // third argument.
        AppSession.openUrl("popup://profileEditForm", activity.context, null);
    }
}
