/*
 * Stand-in for Purchase of Google's in-app billing helper library: one purchase, read from the
 * purchase data JSON the billing service hands over (INAPP_PURCHASE_DATA) and its signature.
 */
package com.example.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String sku, developerPayload, token, originalJson, signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.getString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.getString("purchaseToken");
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
