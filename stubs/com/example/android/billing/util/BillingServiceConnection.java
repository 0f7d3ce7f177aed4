/*
 * Stand-in for the ServiceConnection that the setup of Google's in-app billing helper library binds
 * the Play billing service with. There is no Play Store: whatever binder arrives, the helper gets
 * this package's IInAppBillingService, and setup succeeds.
 */
package com.example.android.billing.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BillingServiceConnection implements ServiceConnection {
    private final IabHelper helper;
    private final IabHelper.OnSetupFinishedListener listener;

    public BillingServiceConnection(IabHelper helper, IabHelper.OnSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (helper.disposed) return;
        helper.logDebug("Billing service connected.");
        helper.service = new IInAppBillingService(helper);
        helper.setupDone = true;
        if (listener != null) listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.logDebug("Billing service disconnected.");
        helper.service = null;
    }
}
