/*
 * Dialog button handler bound to the add-pop activity; onClick does nothing, leaving the click
 * without any effect here.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;

    DismissListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
