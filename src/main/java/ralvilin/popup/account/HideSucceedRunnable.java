/*
 * Hides the store's success banner when run; FacebookInviteCallback posts it with a ten-second
 * delay after an invite.
 */
package ralvilin.popup.account;

final class HideSucceedRunnable implements Runnable {
	final StoreActivity storeActivity;

	HideSucceedRunnable(StoreActivity storeActivity) {
		this.storeActivity = storeActivity;
	}

	@Override
	public final void run() {
		storeActivity.utils.hideSuccessBanner(storeActivity.context);
	}
}
