/*
 * Dialog button handler that, whichever button is pressed, asks the owning AppSession to load the
 * user profile using the stored context and hands it the stored ProfileCallback.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.DialogInterface;

final class DialogButtonListener implements DialogInterface.OnClickListener {
    final AppSession owner;
    private final Context context;
    private final AppSession.ProfileCallback callback;

    DialogButtonListener(AppSession owner, Context context, AppSession.ProfileCallback callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.loadUserProfile(context, callback);
    }
}
