package com.peltabex.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

/**
 * What the game's listener is told about an in-app purchase offer that was accepted: the store
 * product to sell the player, and its price (the store's localized one when it has it).
 */
public class IAPOfferInfo {
    @Nullable public final String productId;
    @Nullable public final String productPrice;

    /**
     * The fields are copied once here, so reassigning the Offer's fields afterwards does not
     * change this object.
     */
    public IAPOfferInfo(@NonNull Offer offer) {
        this.productId = offer.productId;
        this.productPrice = offer.productPrice;
    }
}
