/*
 * Dialog button handler that posts a review through the requests activity using the text, rating
 * and request id fixed when the listener was built, so later edits in the box aren't sent.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class ReviewDialogListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;
    private final String reviewText;
    private final String rating;
    private final String requestId;

    ReviewDialogListener(PopsRequestsActivity activity, String reviewText, String rating, String requestId) {
        this.activity = activity;
        this.reviewText = reviewText;
        this.rating = rating;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.postReview(this.reviewText, this.rating, this.requestId);
    }
}
