package com.peltabex.mediation.ads.adapters;

import android.support.annotation.NonNull;

import com.peltabex.mediation.util.InAppBillingConnection;

/**
 * A wrapper that shows store prices, given the billing connection when it is created.
 */
public interface LocalizedPrice {
    /**
     * Without a connection, an offer keeps the price it came with.
     */
    void injectIAPBillingConnection(@NonNull InAppBillingConnection connection);
}
