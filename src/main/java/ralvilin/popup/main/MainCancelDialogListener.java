/*
 * Dialog button handler for MainActivity with an empty onClick, so the click runs no code of its
 * own.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class MainCancelDialogListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainCancelDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
