/*
 * Dialog button handler that reloads MyPopsActivity's list by calling loadPops, whichever button
 * was pressed.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class MyPopsRefreshDialogListener implements DialogInterface.OnClickListener {
    final MyPopsActivity myPopsActivity;

    MyPopsRefreshDialogListener(MyPopsActivity myPopsActivity) {
        this.myPopsActivity = myPopsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.myPopsActivity.loadPops();
    }
}
