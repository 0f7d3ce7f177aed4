/*
 * Re-runs AddPopActivity.createService with the ServiceInfo captured when the listener was built,
 * from any dialog button it is attached to; the dialog and the index are ignored.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryCreateServiceListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;
    private final AddPopActivity.ServiceInfo categoryItem;

    RetryCreateServiceListener(AddPopActivity addPopActivity, AddPopActivity.ServiceInfo serviceInfo) {
        this.activity = addPopActivity;
        this.categoryItem = serviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Saves the captured item through createService, not editService.
        this.activity.createService(this.categoryItem);
    }
}
