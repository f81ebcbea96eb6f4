/*
 * Turns the game's analytics calls into API actions: events, resources of the purchase kinds, and
 * in-app purchases. Most calls pass no listener, so nothing from the server's reply comes back
 * through this class for them. registerInAppPurchase alone attaches a listener, which turns
 * whichever way the request ends, reply or failure, into a purchaseVerification call on the game's
 * listener.
 */
package com.peltabex.mediation.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.data.VerifiedPurchase;

import org.json.JSONObject;

/**
 * The game's analytics events and purchases. An in-app purchase is verified by the server, and the
 * game hears the verification through purchaseVerification; anything short of the server's
 * verification is reported as not verified.
 */
public class AnalyticsEventManager {
    @NonNull private final API mApi;
    @NonNull private final FuseSDKListener mListener;

    public AnalyticsEventManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    public void registerEvent(@NonNull String event) {
        mApi.registerEvent(event, null);
    }

    public void registerEvent(@NonNull String firstEvent, @NonNull String secondEvent, @NonNull String thirdEvent,
                              @NonNull String fourthEvent, @NonNull String value) {
        mApi.registerEvent(firstEvent, secondEvent, thirdEvent, fourthEvent, value, null);
    }

    public void registerEvent(@NonNull String firstEvent, @NonNull String secondEvent, @NonNull String thirdEvent,
                              @Nullable JSONObject dictionary) {
        mApi.registerEvent(firstEvent, secondEvent, thirdEvent, dictionary, null);
    }

    /**
     * @param purchase the store's purchase
     * @param price    the price paid
     * @param currency the currency of the price
     */
    public void registerInAppPurchase(@NonNull VerifiedPurchase purchase, float price, @NonNull String currency) {
        // The purchase's store fields go through unchanged. mListener is given to the action
        // listener as its ref and handed back as the callbacks' listener parameter, which they use
        // in its place.
        mApi.registerInAppPurchase(purchase.productId, purchase.orderId, purchase.developerPayload,
                purchase.purchaseState, purchase.purchaseTime, purchase.purchaseToken, price, currency, 1,
                new Action.ActionListener<FuseSDKListener>(mListener) {
                    @Override
                    public void onActionRequestCompleted(FuseSDKListener listener, @NonNull Response response) {
                        // The same reply is handed to every action in its batch, so only its
                        // purchase verification part is read here; when that is null this purchase
                        // counts as not verified.
                        VerifiedPurchase.VerificationResponse verification = response.purchaseVerification;
                        if (verification != null) {
                            listener.purchaseVerification(verification.verified, verification.transactionId,
                                    verification.originalTransactionId);
                        } else {
                            // Zero with empty ids is the not-verified answer, the same one the
                            // failure path gives.
                            listener.purchaseVerification(0, "", "");
                        }
                    }

                    @Override
                    public void onActionRequestFailed(FuseSDKListener listener, @NonNull FuseError error) {
                        // Any failed request, a reply that could not be parsed included, arrives
                        // here, so the game hears the purchase as not verified.
                        listener.purchaseVerification(0, "", "");
                    }
                });
    }

    public void registerVirtualGoodsPurchase(int virtualGoodsId, int amount, int currencyId) {
        mApi.registerVirtualGoodsPurchase(virtualGoodsId, amount, currencyId, null);
    }
}
