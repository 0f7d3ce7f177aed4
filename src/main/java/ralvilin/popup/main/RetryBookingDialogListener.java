/*
 * Acts as a retry button in a dialog: the booking request for one service is sent again through
 * MainActivity's static sendBookingRequest, and the dialog and button index are ignored.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryBookingDialogListener implements DialogInterface.OnClickListener {
    private final String serviceId;
    final MainActivity mainActivity;

    RetryBookingDialogListener(MainActivity mainActivity, String serviceId) {
        this.mainActivity = mainActivity;
        this.serviceId = serviceId;
    }

    /**
     * Passes the service id captured when the dialog was built to MainActivity.sendBookingRequest.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.sendBookingRequest(this.mainActivity, this.serviceId);
    }
}
