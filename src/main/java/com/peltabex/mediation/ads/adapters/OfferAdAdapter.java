/*
 * Shows one of its zone's offers through an MRAID interstitial built from the offer's script. The
 * offer-based loadAd picks the in-app purchase offer over the virtual goods one, fills in the
 * store's localized price when it can, and keeps the offer; the plain loadAd always fails. The
 * kept offer is never cleared, so every display shows it until another load replaces it. The
 * creative's show, hide, accept and reject callbacks are reported as displayed, closed, accepted
 * and rejected.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;
import com.peltabex.mediation.util.InAppBillingConnection;

import java.util.HashMap;

/**
 * The SDK's own offer ad: its zone's in-app purchase offer (else its virtual goods offer), shown
 * through the offer's creative in an {@link MRAIDInterstitial}. The creative's accept and reject
 * requests are the player's answer. An offer may be shown again; loading another zone's offer
 * replaces it.
 */
public class OfferAdAdapter extends NetworkWrapperFuseInternal
        implements OfferBasedNetworkWrapper, LocalizedPrice, MRAIDInterstitialListener {

    public static final String name = "Offer";

    @NonNull
    private final MRaidInterstitialFactory mInterstitialFactory = new MRaidInterstitialFactory();
    @Nullable
    private InAppBillingConnection mBillingConnection;
    @Nullable
    private Offer mOffer;

    @Nullable
    private static Offer offerToShow(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        // If both are present, the in-app purchase offer wins; with only a virtual goods offer,
        // that one is used; with neither, the result is null.
        return iapOffer != null ? iapOffer : virtualGoodsOffer;
    }

    @Override
    public void injectIAPBillingConnection(@NonNull InAppBillingConnection connection) {
        mBillingConnection = connection;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        // Content arrives only through the offer-based overload, so this load always reports no
        // fill.
        onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config,
                       @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        Offer offer = offerToShow(iapOffer, virtualGoodsOffer);
        if (offer == null || TextUtils.isEmpty(offer.script)) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            return;
        }
        // The price is localized only when there is both a product ID and a billing connection,
        // and a null answer keeps the offer's own price. The new price is written into the passed
        // Offer object itself.
        if (offer.productId != null && mBillingConnection != null) {
            String localizedPrice = mBillingConnection.getLocalizedPrice(offer.productId);
            if (localizedPrice != null) {
                offer.productPrice = localizedPrice;
            }
        }
        mOffer = offer;
        onAdLoaded();
    }

    @Override
    public boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        // Compared by reference, so an offer with equal content but a different object counts as
        // unavailable. The same holds once the zone's chosen offer has changed since the load.
        return mOffer != null && mOffer == offerToShow(iapOffer, virtualGoodsOffer);
    }

    @Override
    public boolean isAdAvailable() {
        // True once any offer has loaded, whatever the zone's current offers are.
        return mOffer != null;
    }

    @Override
    public void displayAd() {
        if (mOffer == null) {
            onAdFailedToDisplay();
            return;
        }
        // Passes 0 as the background color and null in the place where MRaidAdAdapter passes
        // itself as the native-feature listener.
        mInterstitialFactory.createInterstitial(getDisplayActivity(), null, mOffer.script, 0, null, this, null);
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    /**
     * The content is the zone's offer, not the ad body's parameters.
     */
    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        // Always true, so an ad body without a script never rejects this ad.
        return true;
    }

    //region MRAID callbacks

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        mraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        onAdFailedToDisplay();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        onAdDisplayed();
        // The offer event follows the display event and carries the loaded offer.
        onOfferDisplayed(mOffer);
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        onAdClosed();
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        // Accepting or rejecting does not close the ad; the close is reported only when the
        // interstitial hides.
        onOfferAccepted();
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
        onOfferRejected();
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
    }

    //endregion
}
