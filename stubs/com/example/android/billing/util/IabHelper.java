/*
 * Stand-in for IabHelper of Google's in-app billing helper library (the util package of the
 * TrivialDrive sample), as the app sees it: the listener interfaces under short names and the
 * helper's internals as fields, because StoreActivity runs the setup, purchase and dispose steps
 * inline. There is no Play Store: the service it binds to is IInAppBillingService in this package,
 * which answers unpaid (two credit packs for sale, nothing owned, a purchase ends "user canceled").
 *
 * Test hook: IabHelper.setTestPurchase(sku, token), a test's own call, makes the next purchase flow
 * of that SKU succeed with a purchase carrying that token (owned until consumed);
 * setTestPurchase(null, null) drops the hook and every purchase still owned.
 *
 * StoreActivity first asks the PackageManager for the Play billing service (action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). A host
 * without the Play Store has to list it or setup reports "Billing service unavailable"; under
 * Robolectric: ComponentName cn = new ComponentName("com.android.vending", "InAppBillingService");
 * shadowOf(pm).addServiceIfNotPresent(cn); shadowOf(pm).addIntentFilterForService(cn,
 * new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
 * The binding then reaches this stand-in, whatever binder the host hands over.
 */
package com.example.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

public class IabHelper {
    public interface OnSetupFinishedListener { void onSetupFinished(IabResult result); }
    public interface OnPurchaseFinishedListener { void onPurchaseFinished(IabResult result, Purchase purchase); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public boolean debugLogging, setupDone, disposed, subscriptionsSupported;
    public Context context;
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    public int requestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    private String asyncOperation;

    /** The key would check Play's signatures; the purchases here come from a test, unsigned. */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    public static void setTestPurchase(String sku, String token) {
        IInAppBillingService.setTestPurchase(sku, token);
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public synchronized void flagStartAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    public synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    public void logDebug(String msg) {
        if (debugLogging) Log.d("IabHelper", msg);
    }

    public void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        return bundle.getInt("RESPONSE_CODE");
    }

    public static String getResponseDesc(int code) {
        String[] desc = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item Unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item Not Owned"};
        return code >= 0 && code < desc.length ? code + ":" + desc[code] : code + ":Unknown";
    }

    /** The end of the purchase flow: the purchase screen's answer goes to the purchase listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        IabResult result = new IabResult(-1005, "User canceled.");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null && getResponseCodeFromBundle(data.getExtras()) == 0
                && data.hasExtra("INAPP_PURCHASE_DATA")) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        }
        if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchase);
        return true;
    }
}
