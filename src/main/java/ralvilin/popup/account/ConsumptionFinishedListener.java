package ralvilin.popup.account;

import android.util.Log;

import com.example.android.billing.util.IabHelper;
import com.example.android.billing.util.IabResult;
import com.example.android.billing.util.Purchase;

/**
 * ================================================================================================
 * ConsumptionFinishedListener - fires when a purchase consumption finishes.
 * <p>
 * Logs the purchase and the result, and logs the end of the consumption flow while the
 * billing helper of {@link StoreActivity} is still set.
 * ================================================================================================
 */
final class ConsumptionFinishedListener implements IabHelper.OnConsumeFinishedListener {

    final StoreActivity activity;

    ConsumptionFinishedListener(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, IabResult result) {
        // Logged before the helper check, so every consumption result reaches the log.
        Log.d("POPUP", "Consumption finished. Purchase: " + purchase + ", result: " + result);
        // With a null billingHelper, only the first log line is written.
        if (this.activity.billingHelper != null) {
            // The success check's value is not used.
            result.isSuccess();
            // Logged whether or not consumption succeeded. No credits are granted in this
            // listener.
            Log.d("POPUP", "End consumption flow.");
        }
    }
}
