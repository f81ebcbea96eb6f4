package com.peltabex.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

/**
 * What the game's listener is told about a virtual goods offer that was accepted: the item and
 * amount to grant, and the price to take in the game's currency.
 */
public class VGOfferInfo {
    @Nullable public final String itemName;
    public final int itemAmount;
    @Nullable public final String purchaseCurrency;
    public final int purchasePrice;

    public VGOfferInfo(@NonNull Offer offer) {
        // The names differ from Offer's: item becomes itemName, currency becomes purchaseCurrency,
        // price becomes purchasePrice.
        this.itemName = offer.item;
        this.itemAmount = offer.itemAmount;
        this.purchaseCurrency = offer.currency;
        this.purchasePrice = offer.price;
    }
}
