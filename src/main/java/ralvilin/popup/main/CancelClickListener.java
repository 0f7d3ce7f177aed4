/*
 * Dialog button handler bound to the add-pop activity; its onClick body is empty, so a click runs
 * no code of its own.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;

    CancelClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
