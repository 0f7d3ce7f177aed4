/*
 * Dialog button handler for MyPopsActivity with an empty onClick, so the click runs no code of its
 * own.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class MyPopsEmptyDialogListener implements DialogInterface.OnClickListener {
    final MyPopsActivity myPopsActivity;

    MyPopsEmptyDialogListener(MyPopsActivity myPopsActivity) {
        this.myPopsActivity = myPopsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
