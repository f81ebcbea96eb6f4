package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

import java.util.HashMap;

/**
 * A wrapper whose ad is one of its zone's offers, an in-app purchase or a virtual-goods offer.
 */
public interface OfferBasedNetworkWrapper {
    /**
     * Either offer may be null. The wrapper picks which one it shows.
     */
    boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);

    void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config,
                @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);
}
