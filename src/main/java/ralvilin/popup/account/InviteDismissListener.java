/*
 * Tapping the invite success banner hides it at once and removes every pending message from the
 * store's handler, which cancels the delayed hide.
 */
package ralvilin.popup.account;

import android.view.View;

final class InviteDismissListener implements View.OnClickListener {
	final FacebookInviteCallback requestCallback;

	InviteDismissListener(FacebookInviteCallback requestCallback) {
		this.requestCallback = requestCallback;
	}

	@Override
	public final void onClick(View v) {
		v.setVisibility(View.GONE);
		requestCallback.storeActivity.handler.removeCallbacksAndMessages(null);
	}
}
