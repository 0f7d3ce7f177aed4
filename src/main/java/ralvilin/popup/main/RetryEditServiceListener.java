/*
 * Re-runs AddPopActivity.editService when a dialog button is clicked; the button and dialog do not
 * matter and nothing is cleared, so each click sends the same update again.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryEditServiceListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;
    private final AddPopActivity.ServiceInfo categoryItem;

    RetryEditServiceListener(AddPopActivity addPopActivity, AddPopActivity.ServiceInfo serviceInfo) {
        this.activity = addPopActivity;
        this.categoryItem = serviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Updates the item captured at construction, not the activity's current serviceInfo.
        this.activity.editService(this.categoryItem);
    }
}
