package ralvilin.popup.account;

import android.util.Log;
import android.widget.TextView;

import com.example.android.billing.util.IabHelper;
import com.example.android.billing.util.IabResult;
import com.example.android.billing.util.Inventory;
import com.example.android.billing.util.Purchase;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * InventoryQueryListener - fires when the Google Play billing inventory query finishes.
 * <p>
 * Reads the prices of the two SKUs and writes the formatted strings into the
 * {@code credits_btn_2} and {@code credits_btn_5} {@code TextView}s, then hands an owned
 * purchase of either SKU to {@link StoreActivity#launchPurchase}.
 * <p>
 * Relies on the {@code price_2_Credits} and {@code price_5_Credits} format strings.
 * ================================================================================================
 */
final class InventoryQueryListener implements IabHelper.QueryInventoryFinishedListener {

    final StoreActivity activity;

    InventoryQueryListener(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d("POPUP", "Query inventory finished.");
        // A null billingHelper or a failed query leaves the labels and the loading indicator
        // untouched.
        if (activity.billingHelper != null && !result.isFailure()) {
            Log.d("POPUP", "Query inventory was successful.");
            // Details for both SKUs are required. If either is missing, nothing below runs and
            // loading stays visible.
            if (inventory.getSkuDetails("popupcredits.2") != null && inventory.getSkuDetails("popupcredits.5") != null) {

                // Read the store prices from the SKU details.
                String pricing2Credits = inventory.getSkuDetails("popupcredits.2").price;
                // Holds the store price string of the 2-credit SKU.
                activity.price2Credits = pricing2Credits;
                String pricing5Credits = inventory.getSkuDetails("popupcredits.5").price;
                // Holds the store price string of the 5-credit SKU.
                activity.price5Credits = pricing5Credits;

                // Format the price strings into the button labels.
                String label2Credits = String.format(activity.getResources().getString(R.string.price_2_Credits), pricing2Credits);
                ((TextView) activity.findViewById(R.id.credits_btn_2)).setText(label2Credits);
                // Each format string needs one %s for the price. For example, "Buy %s" with
                // "$0.99" gives "Buy $0.99".
                String label5Credits = String.format(activity.getResources().getString(R.string.price_5_Credits), pricing5Credits);
                ((TextView) activity.findViewById(R.id.credits_btn_5)).setText(label5Credits);

                // Loading is hidden only on this path, once both labels are set.
                AppSession.hideLoading(activity.context);

                // If an owned purchase of either SKU is still present, hand it on now.
                Purchase ownedSku2Credits = inventory.getPurchase("popupcredits.2");
                // The 2-credit purchase takes priority. After it is launched, an owned 5-credit
                // purchase waits for a later query.
                if (ownedSku2Credits != null && activity.isOwnedByCurrentUser(ownedSku2Credits)) {
                    activity.launchPurchase(activity.context, ownedSku2Credits);
                    return;
                }
                Purchase ownedSku5Credits = inventory.getPurchase("popupcredits.5");
                if (ownedSku5Credits != null && activity.isOwnedByCurrentUser(ownedSku5Credits)) {
                    activity.launchPurchase(activity.context, ownedSku5Credits);
                }
            }
        }
    }
}
