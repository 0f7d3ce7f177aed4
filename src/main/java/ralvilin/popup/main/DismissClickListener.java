/*
 * Hides the tapped banner and clears the menu activity's handler queue.
 */
package ralvilin.popup.main;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final GameRequestCallback callback;

	DismissClickListener(GameRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onClick(View view) {
		view.setVisibility(View.GONE);
		// Passing null removes every pending callback and message on that handler, not only those
		// tied to the banner.
		callback.activity.handler.removeCallbacksAndMessages(null);
	}
}
