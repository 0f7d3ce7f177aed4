package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryBookingDialogListener implements DialogInterface.OnClickListener {
    private final String key;
    final MainActivity mainActivity;

    RetryBookingDialogListener(MainActivity mainActivity, String key) {
        this.mainActivity = mainActivity;
        this.key = key;
    }

    /**
     * Passes the key captured when the dialog was built to MainActivity.sendBookingRequest.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.sendBookingRequest(this.mainActivity, this.key);
    }
}
