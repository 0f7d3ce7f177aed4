/*
 * A dialog button handler that ignores the click; it holds the AddPopActivity it was made for but
 * never reads it.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class AddPopEmptyDialogListener implements DialogInterface.OnClickListener {
    final AddPopActivity addPopActivity;

    AddPopEmptyDialogListener(AddPopActivity addPopActivity) {
        this.addPopActivity = addPopActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
