package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * FailureDismissListener — neutral-button click handler for the "Login Failed" dialog shown by
 * {@link ProfileFetchCallback} when the profile response has no name and no id.
 * <p>
 * Calls {@link FacebookLogin#finish()} via the {@link #parent} callback's reference to the
 * login activity.
 * <p>
 * <b>Pairs with:</b> Instantiated inside {@link ProfileFetchCallback#onCompleted} in the
 * failure branch; reads {@code parent.login}.
 * ================================================================================================
 */
final class FailureDismissListener implements DialogInterface.OnClickListener {

    /**
     * Reaches the login through the callback, so it finishes whichever login that callback was
     * built with.
     */
    final ProfileFetchCallback parent;

    FailureDismissListener(ProfileFetchCallback parent) {
        this.parent = parent;
    }

    /**
     * which is ignored, so any button using this listener finishes the login activity.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.login.finish();
    }
}
