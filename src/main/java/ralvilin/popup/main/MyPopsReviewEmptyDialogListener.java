/*
 * Dialog button handler for MyPopsReview with an empty onClick, so the click runs no code of its
 * own.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class MyPopsReviewEmptyDialogListener implements DialogInterface.OnClickListener {
    final MyPopsReview myPopsReview;

    MyPopsReviewEmptyDialogListener(MyPopsReview myPopsReview) {
        this.myPopsReview = myPopsReview;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
