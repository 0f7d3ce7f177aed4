package ralvilin.popup.account;

import android.view.View;
import android.widget.AdapterView;

/**
 * ================================================================================================
 * ProfileEditOptionClickListener — handles a tap on one of the options in the photo-source
 * dialog, then dismisses the dialog.
 * <p><b>Behavior:</b>
 * <ul>
 *   <li>Position 0 → {@link ProfileEditActivity#launchCamera}</li>
 *   <li>Position 1 → {@link ProfileEditActivity#launchPicker}</li>
 *   <li>Always dismisses {@link ProfileEditActivity#pickerDialog} after dispatching.</li>
 * </ul>
 * ================================================================================================
 */
final class ProfileEditOptionClickListener implements AdapterView.OnItemClickListener {

    final ProfileEditActivity activity;

    ProfileEditOptionClickListener(ProfileEditActivity activity) {
        this.activity = activity;
    }

    /**
     * Positions above 1 launch nothing, but the dialog is still dismissed. pickerDialog must be
     * non-null.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Photo-source dispatch:
        //   position 0 → launch the camera
        //   position 1 → launch the picker
        if (position == 0) {
            // Positions follow the order of the dialog's items. Reordering those items swaps
            // camera and picker.
            ProfileEditActivity.launchCamera(activity);
        } else if (position == 1) {
            ProfileEditActivity.launchPicker(activity);
        }
        // Always dismiss the chooser dialog regardless of which option was tapped.
        activity.pickerDialog.dismiss();
    }
}
