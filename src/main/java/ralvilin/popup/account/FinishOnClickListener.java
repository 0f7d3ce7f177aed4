package ralvilin.popup.account;

import android.content.DialogInterface;

/**
 * ================================================================================================
 * FinishOnClickListener — closes the {@link FacebookLogin} activity when a dialog button is tapped.
 * ================================================================================================
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {

    // --- Data ---
    final FacebookLogin login;

    FinishOnClickListener(FacebookLogin login) {
        this.login = login;
    }

    /**
     * which is ignored, so any dialog button wired to this listener closes the login activity.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        login.finish();
    }
}
