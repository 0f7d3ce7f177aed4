package ralvilin.popup.main;

import android.content.DialogInterface;

final class ReviewDialogListener implements DialogInterface.OnClickListener {
    final PopsRequestsActivity activity;
    private final String reviewText;
    private final String rating;
    private final String requestId;

    ReviewDialogListener(PopsRequestsActivity activity, String str, String str2, String str3) {
        this.activity = activity;
        this.reviewText = str;
        this.rating = str2;
        this.requestId = str3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Submits the text, rating and request id that were captured when the dialog was created.
        this.activity.postReview(this.reviewText, this.rating, this.requestId);
    }
}
