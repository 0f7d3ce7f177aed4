/*
 * Finishes in-app billing setup and, if it succeeded and the store still holds its helper, starts
 * an inventory query for the two credit SKUs on a new thread. Results reach the store's
 * inventoryListener through a Handler created here, which binds to the looper of the thread
 * running this callback.
 */
package ralvilin.popup.account;

import android.os.Handler;
import android.util.Log;

import com.example.android.billing.util.IabHelper;
import com.example.android.billing.util.IabResult;
import com.example.android.billing.util.InventoryQueryTask;

import java.util.ArrayList;
import java.util.List;

final class BillingSetupListener implements IabHelper.OnSetupFinishedListener {
	final StoreActivity storeActivity;

	BillingSetupListener(StoreActivity storeActivity) {
		this.storeActivity = storeActivity;
	}

	@Override
	public final void onSetupFinished(IabResult result) {
		Log.d("POPUP", "Setup finished.");
		// StoreActivity.onDestroy sets billingHelper to null, so a setup that completes after the
		// activity is destroyed starts no query.
		if (result.isSuccess() && storeActivity.billingHelper != null) {
			Log.d("POPUP", "Setup successful. Querying inventory.");
			List<String> skus = new ArrayList<String>();

			skus.add("popupcredits.2");
			skus.add("popupcredits.5");

			IabHelper iabHelper = storeActivity.billingHelper;
			IabHelper.QueryInventoryFinishedListener listener = storeActivity.inventoryListener;

			Handler handler = new Handler();
			// Both checks throw if the helper is disposed or not set up. flagStartAsync then marks
			// the helper busy before the worker thread starts.
			iabHelper.checkNotDisposed();
			iabHelper.checkSetupDone("queryInventory");
			String tag = "refresh inventory";
			iabHelper.flagStartAsync(tag);
			
			Thread t = new Thread(new InventoryQueryTask(iabHelper, skus, listener, handler));
			t.start();
		}
	}
}
