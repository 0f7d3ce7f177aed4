/*
 * Dialog button handler whose click does nothing, so any dismissal is left to the dialog itself.
 */
package ralvilin.popup.function;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final AppSession owner;

    DismissDialogListener(AppSession owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
