package ralvilin.popup.main;

import android.content.DialogInterface;

import ralvilin.popup.function.AppSession;

final class MyPopsEditDialogListener implements DialogInterface.OnClickListener {
    final MyPopsActivity myPopsActivity;

    MyPopsEditDialogListener(MyPopsActivity myPopsActivity) {
        this.myPopsActivity = myPopsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppSession.openUrl("popup://profileEdit", this.myPopsActivity.context, null);
    }
}
