/*
 * Submit handler for the pop form: it reads the form into serviceInfo, then creates a new service
 * when serviceId is null and otherwise edits the existing one.
 */
package ralvilin.popup.main;

import android.view.View;

final class SubmitPopClickListener implements View.OnClickListener {
    final AddPopActivity activity;

    SubmitPopClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onClick(View view) {
        // Reading the form first means the create or edit call sees the form's current values.
        this.activity.readServiceForm();
        if (this.activity.serviceInfo.serviceId == null) {
            this.activity.createService(this.activity.serviceInfo);
        } else {
            this.activity.editService(this.activity.serviceInfo);
        }
    }
}
