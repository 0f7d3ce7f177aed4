/*
 * Re-runs AddPopActivity.loadService from a dialog button; the button index and dialog are
 * ignored, so any button it is attached to starts the same load again.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryLoadServiceListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;
    private final String id;

    RetryLoadServiceListener(AddPopActivity addPopActivity, String serviceId) {
        this.activity = addPopActivity;
        this.id = serviceId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Retries loading the pop, using the id captured when the dialog was built.
        this.activity.loadService(this.id);
    }
}
