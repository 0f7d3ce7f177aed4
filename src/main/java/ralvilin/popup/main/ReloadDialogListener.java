/*
 * Dialog button handler that reloads the request list for the tab name captured when the dialog
 * was built, not the activity's currentTab at click time.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class ReloadDialogListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;
    private final String current;

    ReloadDialogListener(PopsRequestsActivity activity, String tab) {
        this.activity = activity;
        this.current = tab;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.loadRequests(this.current);
    }
}
