/*
 * Implements every FuseSDKListener callback with an empty body, so an instance can be passed
 * anywhere a listener is required and a subclass overrides only the events it cares about. Nothing
 * is stored or forwarded: any callback left as is drops its event, including the error callbacks
 * for logins, sessions and friend actions. No callback depends on another, and no call order is
 * needed.
 */
package com.peltabex.mediation.listener;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * Class that provides a stubbed out implementation of the FuseSDKListener interface. This can be
 * useful if you want to use just a couple of the available methods in the listener without having
 * to implement every method.
 */
public class FuseSDKListenerStub implements FuseSDKListener {
    @Override
    public void adDidShow(int network, int mediaType) {
    }

    @Override
    public void adFailedToDisplay() {
    }

    @Override
    public void adDeclined() {
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String urlString) {
    }

    @Override
    public void adWillClose() {
    }

    /**
     * The availability answer and its errorCode are dropped here; a subclass that asks whether an
     * ad is available must override this to see the result.
     */
    @Override
    public void adAvailabilityResponse(boolean available, String zoneName, int errorCode) {
    }

    /**
     * Reward details reach the app only if this is overridden.
     */
    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
    }

    @Override
    public void notificationWillClose() {
    }

    @Override
    public void notificationAction(String action) {
    }

    @Override
    public void timeUpdated(Date serverTime) {
    }

    @Override
    public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
    }

    @Override
    public void sessionStartReceived() {
    }

    @Override
    public void accountLoginComplete(int accountType, String accountID) {
    }

    /**
     * Login failures are swallowed unless a subclass overrides this.
     */
    @Override
    public void accountLoginError(String originalAccountID, FuseError code) {
    }

    @Override
    public void sessionLoginError(FuseError code) {
    }

    @Override
    public void gameConfigurationReceived() {
    }

    /**
     * The updated list is ignored here; override to receive it.
     */
    @Override
    public void friendsListUpdated(ArrayList<Player> friends) {
    }

    @Override
    public void friendAdded(String fuseId, FuseError errorCode) {
    }

    @Override
    public void friendAccepted(String fuseId, FuseError errorCode) {
    }

    @Override
    public void friendRejected(String fuseId, FuseError errorCode) {
    }

    @Override
    public void friendRemoved(String fuseId, FuseError errorCode) {
    }

    @Override
    public void friendsMigrated(String newFuseId, FuseError errorCode) {
    }

    /**
     * Friend-list errors are dropped unless overridden, so a failed update otherwise goes
     * unnoticed.
     */
    @Override
    public void friendsListError(FuseError errorCode) {
    }

    @Override
    public void didReceiveGCMRegistrationToken(String registrationToken) {
    }
}
