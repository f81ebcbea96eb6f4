package com.peltabex.mediation;

import android.support.annotation.NonNull;

import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * The game's listener: every event the SDK reports to the game.
 */
public interface FuseSDKListener {
    /**
     * network is the id of the adapter that displayed the ad.
     */
    void adDidShow(int network, int mediaType);

    void adFailedToDisplay();

    void adDeclined();

    void handleAdClickWithUrl(@NonNull String urlString);

    void adWillClose();

    /**
     * errorCode is the zone load's error value, or 0 when the load had none.
     */
    void adAvailabilityResponse(boolean available, String zoneName, int errorCode);

    /**
     * Called only when the zone has a reward and the display recorded that it was earned.
     */
    void rewardedAdCompleteWithObject(RewardedInfo rewardInfo);

    /**
     * Called only for the zone's own IAP offer; any other accepted offer goes to
     * virtualGoodsOfferAcceptedWithObject.
     */
    void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo);

    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo);

    void notificationWillClose();

    void notificationAction(String action);

    void timeUpdated(Date serverTime);

    void purchaseVerification(int verified, String transactionId, String originalTransactionId);

    void sessionStartReceived();

    void accountLoginComplete(int accountType, String accountID);

    void accountLoginError(String originalAccountID, FuseError code);

    void sessionLoginError(FuseError code);

    void gameConfigurationReceived();

    void friendsListUpdated(ArrayList<Player> friends);

    void friendAdded(String fuseId, FuseError errorCode);

    void friendAccepted(String fuseId, FuseError errorCode);

    void friendRejected(String fuseId, FuseError errorCode);

    void friendRemoved(String fuseId, FuseError errorCode);

    void friendsMigrated(String newFuseId, FuseError errorCode);

    void friendsListError(FuseError errorCode);

    void didReceiveGCMRegistrationToken(String registrationToken);
}
