package ralvilin.popup.account;

import android.util.Log;

import com.example.android.billing.util.IabHelper;
import com.example.android.billing.util.IabResult;
import com.example.android.billing.util.Purchase;

/**
 * ================================================================================================
 * PurchaseFinishedListener - fires when a Google Play purchase finishes.
 * <p>
 * On a successful credits ({@code popupcredits.2} or {@code popupcredits.5}) purchase, hands the
 * finished {@link Purchase} to {@link StoreActivity#launchPurchase}.
 * ================================================================================================
 */
final class PurchaseFinishedListener implements IabHelper.OnPurchaseFinishedListener {

    final StoreActivity activity;

    PurchaseFinishedListener(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchaseFinished(IabResult result, Purchase purchase) {
        // Logged before any check, so failed and foreign purchases appear in the log too.
        Log.d("POPUP", "Purchase finished: " + result + ", purchase: " + purchase);

        // A failed purchase or one that fails the ownership check is ignored here.
        // Either credits SKU goes through launchPurchase.
        if (activity.billingHelper != null && !result.isFailure() && activity.isOwnedByCurrentUser(purchase)) {
            Log.d("POPUP", "Purchase successful.");
            // Exact SKU match. A successful purchase of any other SKU is logged as successful but
            // not handed on.
            if (purchase.sku.equals("popupcredits.2") || purchase.sku.equals("popupcredits.5")) {
                Log.d("POPUP", "Purchase is gas. Starting gas consumption.");
                // Passes the activity itself as the context argument.
                activity.launchPurchase(activity, purchase);
            }
        }
    }
}
