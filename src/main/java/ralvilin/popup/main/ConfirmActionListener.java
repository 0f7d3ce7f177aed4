/*
 * Dialog button handler that sends a response for one request item through the requests activity
 * on confirmation; the item and the status string are fixed when the listener is built.
 */
package ralvilin.popup.main;

import android.content.ContentValues;
import android.content.DialogInterface;

final class ConfirmActionListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;
    private final ContentValues item;
    private final String status;

    ConfirmActionListener(PopsRequestsActivity activity, ContentValues item, String status) {
        this.activity = activity;
        this.item = item;
        this.status = status;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.sendResponse(this.item, this.status);
    }
}
