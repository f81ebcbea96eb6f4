package com.peltabex.mediation;

import android.support.annotation.NonNull;

import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * The game's listener: every event the SDK reports to the game.
 */
public interface FuseSDKListener {
    void adDidShow(int adType, int callType);

    void adFailedToDisplay();

    void adDeclined();

    void handleAdClickWithUrl(@NonNull String urlString);

    void adWillClose();

    void adAvailabilityResponse(boolean available, String placementId, int callType);

    void rewardedAdCompleteWithObject(RewardedInfo rewardInfo);

    void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo);

    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo);

    void notificationWillClose();

    void notificationAction(String action_string);

    void timeUpdated(Date serverTime);

    void purchaseVerification(int accountType, String accountID, String receiptDataString);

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

    void friendsMigrated(String oldFuseId, FuseError errorCode);

    void friendsListError(FuseError errorCode);

    void didReceiveGCMRegistrationToken(String registrationToken);
}
