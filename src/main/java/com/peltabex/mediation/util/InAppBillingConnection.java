package com.peltabex.mediation.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The connection to the store's billing service, handed to the ad wrappers that show store prices
 * (LocalizedPrice). Its members come with the purchase work that uses them.
 */
public class InAppBillingConnection {

    /**
     * The store's price of the product in the player's currency, or null when the store has given
     * none (no product details are read from the store here, so the server's price stands).
     */
    @Nullable
    public String getLocalizedPrice(@NonNull String productId) {
        return null;
    }
}
