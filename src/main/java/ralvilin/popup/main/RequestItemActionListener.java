package ralvilin.popup.main;

import android.content.ContentValues;

/**
 * Routes row actions from PopRequestsAdapter to PopsRequestsActivity's methods.
 */
final class RequestItemActionListener implements ralvilin.popup.function.PopRequestsAdapter.RequestActionListener {
    final PopsRequestsActivity activity;

    RequestItemActionListener(PopsRequestsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReview(ContentValues item) {
        this.activity.showReviewBox(item);
    }

    @Override
    public final void onRequestReview(ContentValues item) {
        // Only the row's "id" value is needed to request a review.
        String requestId = item.getAsString("id");
        this.activity.requestReview(requestId);
    }

    @Override
    public final void onAccept(ContentValues item) {
        // Accept goes straight to sendResponse, with no confirmation dialog.
        this.activity.sendResponse(item, "accept");
    }
}
