package ralvilin.popup.main;

import android.content.ContentValues;

/**
 * Routes row actions from PopRequestsAdapter to PopsRequestsActivity's static helpers.
 */
final class RequestItemActionListener implements ralvilin.popup.function.PopRequestsAdapter.RequestActionListener {
    final PopsRequestsActivity activity;

    RequestItemActionListener(PopsRequestsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReview(ContentValues item) {
        PopsRequestsActivity.showReviewDialog(this.activity, item);
    }

    @Override
    public final void onRequestReview(ContentValues item) {
        // Only the row's "id" value is needed to request a review.
        String requestId = item.getAsString("id");
        PopsRequestsActivity.requestReview(this.activity, requestId);
    }

    @Override
    public final void onAccept(ContentValues item) {
        // Accept goes straight to handleAction, with no confirmation dialog.
        PopsRequestsActivity.handleAction(this.activity, item, "accept");
    }
}
