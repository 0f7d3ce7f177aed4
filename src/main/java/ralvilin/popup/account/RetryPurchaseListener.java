/*
 * Retry button of the network-failure dialog shown by StoreActivity.launchPurchase. It calls
 * launchPurchase again with the same context and purchase. That call rechecks the network and may
 * show the dialog once more.
 */
package ralvilin.popup.account;

import android.content.Context;
import android.content.DialogInterface;

import com.example.android.billing.util.Purchase;

final class RetryPurchaseListener implements DialogInterface.OnClickListener {
	final StoreActivity storeActivity;
	private final Context context;
	private final Purchase purchase;

	RetryPurchaseListener(StoreActivity storeActivity, Context context, Purchase purchase) {
		this.storeActivity = storeActivity;
		this.context = context;
		this.purchase = purchase;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		storeActivity.launchPurchase(context, purchase);
	}
}
