/*
 * Stand-in for the worker of the consume call of Google's in-app billing helper library: consumes
 * each purchase at the billing service, ends the async operation and posts each outcome to the
 * listener through the handler.
 */
package com.example.android.billing.util;

import android.os.Handler;

import java.util.List;

public class ConsumeTask implements Runnable {
    private final IabHelper helper;
    private final List<Purchase> purchases;
    private final IabHelper.OnConsumeFinishedListener listener;
    private final Handler handler;

    public ConsumeTask(IabHelper helper, List<Purchase> purchases, IabHelper.OnConsumeFinishedListener listener,
                       Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (Purchase purchase : purchases) {
            IInAppBillingService.consume(purchase);
        }
        helper.flagEndAsync();
        if (!helper.disposed && listener != null) {
            for (Purchase purchase : purchases) {
                IabResult result = new IabResult(0, "Successful consume of sku " + purchase.sku);
                handler.post(() -> listener.onConsumeFinished(purchase, result));
            }
        }
    }
}
