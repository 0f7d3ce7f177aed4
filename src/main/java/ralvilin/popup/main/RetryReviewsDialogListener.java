/*
 * Reruns the reviews fetch for one service from a dialog button through MainActivity's static
 * retryFetchReviews; the dialog and pressed button are ignored, and the listener stores nothing
 * else.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryReviewsDialogListener implements DialogInterface.OnClickListener {
    private final String serviceId;
    final MainActivity mainActivity;

    RetryReviewsDialogListener(MainActivity mainActivity, String serviceId) {
        this.mainActivity = mainActivity;
        this.serviceId = serviceId;
    }

    /**
     * Passes the service id captured when the dialog was built to MainActivity.retryFetchReviews.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.retryFetchReviews(this.mainActivity, this.serviceId);
    }
}
