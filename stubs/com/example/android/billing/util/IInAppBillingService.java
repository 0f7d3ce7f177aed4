/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the Play Store's in-app billing
 * service (AIDL, API 3) that the helper binds to. There is no Play Store: it runs in the app's
 * process and answers unpaid. It sells the two credit packs, nobody owns anything, and a purchase
 * ends "user canceled" (RESPONSE_CODE 1), unless a test called IabHelper.setTestPurchase(sku, token):
 * then the next purchase of that SKU goes through its purchase screen (the BUY_INTENT, which answers
 * the helper with the purchase data once the app sends it) and stays owned until consumed.
 */
package com.example.android.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IInAppBillingService {
    private static final String[][] CATALOGUE = {{"popupcredits.2", "US$1.99"}, {"popupcredits.5", "US$3.99"}};
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static String testSku, testToken;
    private final IabHelper helper;

    IInAppBillingService(IabHelper helper) {
        this.helper = helper;
    }

    static synchronized void setTestPurchase(String sku, String token) {
        testSku = sku;
        testToken = token;
        if (sku == null) owned.clear();
    }

    static synchronized void consume(Purchase purchase) {
        owned.values().removeIf(p -> p.token.equals(purchase.token));
    }

    Inventory queryInventory(List<String> skus) {
        Inventory inventory = new Inventory();
        for (String[] item : CATALOGUE) {
            if (skus.contains(item[0])) inventory.skuMap.put(item[0], new SkuDetails(item[1]));
        }
        synchronized (IInAppBillingService.class) {
            inventory.purchaseMap.putAll(owned);
        }
        return inventory;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException {
        Bundle buy = new Bundle();
        Intent data = new Intent();
        synchronized (IInAppBillingService.class) {
            if (owned.containsKey(sku)) {
                buy.putInt("RESPONSE_CODE", 7);
                return buy;
            }
            if (sku == null || !sku.equals(testSku)) {
                buy.putInt("RESPONSE_CODE", 1);
                return buy;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("orderId", "TEST." + testToken);
            info.put("packageName", packageName);
            info.put("productId", sku);
            info.put("purchaseTime", System.currentTimeMillis());
            info.put("purchaseState", 0);
            info.put("developerPayload", developerPayload);
            info.put("purchaseToken", testToken);
            String json = new JSONObject(info).toString();
            try {
                owned.put(sku, new Purchase(json, ""));
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            testSku = testToken = null;
        }
        Context context = helper.context;
        String action = "com.example.android.billing.util.BUY." + System.nanoTime();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                if (!helper.disposed) helper.handleActivityResult(helper.requestCode, Activity.RESULT_OK, data);
            }
        }, new IntentFilter(action));
        buy.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
