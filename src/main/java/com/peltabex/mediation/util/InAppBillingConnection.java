package com.peltabex.mediation.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

/**
 * The connection to the store's in-app billing service, also handed to the ad wrappers that show
 * store prices (LocalizedPrice). Binding only opens the connection: it says nothing about what the
 * player has paid for.
 */
public class InAppBillingConnection {
    private static final String TAG = "InAppBillingConnection";

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Connection changes are only logged; nothing is kept from the binder.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FuseLog.d(TAG, "Billing service connected: " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FuseLog.d(TAG, "Billing service disconnected: " + name);
        }
    };

    public void initConnection(@NonNull Activity activity) {
        // The package is set because newer Android rejects an implicit intent for bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Bound through the application context so the binding does not hold the activity; false
        // means no billing service answered the bind.
        if (!activity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            FuseLog.i(TAG, "No billing service on this device");
        }
    }

    /**
     * The store's price of the product in the player's currency, or null when the store has given
     * none (no product details are read from the store here, so the server's price stands).
     */
    @Nullable
    public String getLocalizedPrice(@NonNull String productId) {
        return null;
    }
}
