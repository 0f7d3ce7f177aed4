/*
 * Click handler for the review panel that hides the clicked view and clears every queued callback
 * and message on the activity's handler, since a null token matches all.
 */
package ralvilin.popup.main;

import android.view.View;

final class PanelCloseListener implements View.OnClickListener {
    final ralvilin.popup.main.PopsRequestsActivity.RequestReviewTask task;

    PanelCloseListener(ralvilin.popup.main.PopsRequestsActivity.RequestReviewTask requestReviewTask) {
        this.task = requestReviewTask;
    }

    @Override
    public final void onClick(View view) {
        view.setVisibility(View.GONE);
        this.task.activity.handler.removeCallbacksAndMessages(null);
    }
}
