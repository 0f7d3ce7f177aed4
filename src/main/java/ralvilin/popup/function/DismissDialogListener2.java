package ralvilin.popup.function;

import android.content.DialogInterface;

final class DismissDialogListener2 implements DialogInterface.OnClickListener {

    final AppSession session;

    DismissDialogListener2(AppSession session) {
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
