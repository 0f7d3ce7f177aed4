/*
 * Close button handler for the network-failure dialog in StoreActivity.launchPurchase; onClick
 * does nothing, so a click only closes the dialog.
 */
package ralvilin.popup.account;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {
	final StoreActivity storeActivity;

	CloseDialogListener(StoreActivity storeActivity) {
		this.storeActivity = storeActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

	}
}
