/*
 * Dialog button handler that, whichever button it is attached to, asks the requests activity to
 * start a review request for the request id stored at construction.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class ActionDialogListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;
    private final String requestId;

    ActionDialogListener(PopsRequestsActivity activity, String requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.requestReview(this.requestId);
    }
}
