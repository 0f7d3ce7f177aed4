/*
 * Stand-in for the worker of the inventory query of Google's in-app billing helper library: asks
 * the billing service on the caller's thread, ends the async operation and posts the answer to the
 * listener through the handler.
 */
package com.example.android.billing.util;

import android.os.Handler;

import java.util.List;

public class InventoryQueryTask implements Runnable {
    private final IabHelper helper;
    private final List<String> skus;
    private final IabHelper.QueryInventoryFinishedListener listener;
    private final Handler handler;

    public InventoryQueryTask(IabHelper helper, List<String> skus, IabHelper.QueryInventoryFinishedListener listener,
                              Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        IInAppBillingService service = helper.service;
        Inventory inventory = service == null ? null : service.queryInventory(skus);
        IabResult result = inventory == null ? new IabResult(-1001, "Billing service disconnected.")
                : new IabResult(0, "Inventory refresh successful.");
        helper.flagEndAsync();
        if (!helper.disposed && listener != null) {
            handler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }
    }
}
