/*
 * Click handler that reuses the activity's single genderDialog rather than building one per tap,
 * so that field must be set before any click arrives.
 */
package ralvilin.popup.account;

import android.view.View;

/**
 * ================================================================================================
 * GenderPickerOpenListener — shows {@link ProfileEditFormActivity#genderDialog} on tap.
 * <p><b>Behavior:</b> simply calls {@code genderDialog.show()}.</p>
 * ================================================================================================
 */
final class GenderPickerOpenListener implements View.OnClickListener {

    final ProfileEditFormActivity activity;

    GenderPickerOpenListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The field is read at click time, so whatever dialog the activity holds then is the one
        // shown.
        activity.genderDialog.show();
    }
}
