/*
 * Submit handler for the review box. It refuses with an alert while no rating is set; otherwise it
 * posts the typed text and the rating as a string, for the request id fixed at construction.
 */
package ralvilin.popup.main;

import android.view.View;
import android.widget.EditText;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class SubmitReviewClickListener implements View.OnClickListener {
    final PopsRequestsActivity activity;
    private final String id;

    SubmitReviewClickListener(PopsRequestsActivity activity, String requestId) {
        this.activity = activity;
        this.id = requestId;
    }

    @Override
    public final void onClick(View view) {
        // A rating of 0 means none has been chosen, and the early return keeps an unrated review
        // from being posted.
        if (this.activity.rating == 0) {
            AppSession.createAlertDialog(this.activity.context, null, AppSession.getStringRes(this.activity.context, R.string.Please_rate_the_pop)).show();
            return;
        }
        String reviewText = ((EditText) this.activity.reviewBox.findViewById(R.id.reviewBoxReviewEditText)).getText().toString();
        // For example, a rating of 4 is sent as "4".
        String rating = String.valueOf(this.activity.rating);
        this.activity.postReview(reviewText, rating, this.id);
    }
}
