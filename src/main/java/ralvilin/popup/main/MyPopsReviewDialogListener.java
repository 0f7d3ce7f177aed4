/*
 * Dialog button handler that calls MyPopsReview.loadReviews with the key captured when the dialog
 * was built, whichever button was pressed.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class MyPopsReviewDialogListener implements DialogInterface.OnClickListener {
    final MyPopsReview myPopsReview;
    private final String key;

    MyPopsReviewDialogListener(MyPopsReview myPopsReview, String key) {
        this.myPopsReview = myPopsReview;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.myPopsReview.loadReviews(this.key);
    }
}
