package ralvilin.popup.main;

import android.content.DialogInterface;

final class RetryReviewsDialogListener implements DialogInterface.OnClickListener {
    private final String name;
    final MainActivity mainActivity;

    RetryReviewsDialogListener(MainActivity mainActivity, String name) {
        this.mainActivity = mainActivity;
        this.name = name;
    }

    /**
     * Passes the name captured when the dialog was built to MainActivity.retryFetchReviews.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.retryFetchReviews(this.mainActivity, this.name);
    }
}
