/*
 * Click handler for a banner view that hides the clicked view, then clears every queued callback
 * and message on the activity's handler, because a null token matches all of them.
 */
package ralvilin.popup.main;

import android.view.View;

final class BannerCloseListener implements View.OnClickListener {
    final ralvilin.popup.main.PopsRequestsActivity.ReviewPostTask task;

    BannerCloseListener(ralvilin.popup.main.PopsRequestsActivity.ReviewPostTask reviewPostTask) {
        this.task = reviewPostTask;
    }

    @Override
    public final void onClick(View view) {
        view.setVisibility(View.GONE);
        this.task.activity.handler.removeCallbacksAndMessages(null);
    }
}
