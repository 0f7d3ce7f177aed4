/*
 * Dialog button handler held by the requests activity; onClick has no body, so the click does
 * nothing here.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;

    CloseDialogListener(PopsRequestsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
