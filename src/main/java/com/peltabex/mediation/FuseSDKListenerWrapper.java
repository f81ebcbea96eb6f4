/*
 * Relays every SDK callback to one current FuseSDKListener and the game data callbacks to a
 * separate, optional GameDataListener. setListener and setGameDataListener pick the targets at any
 * time, and each forwarding method reads the field when it runs. The main listener is never null,
 * because a stub fills in for it, so its callbacks are forwarded without checks. The game data
 * listener has no stub, and its callbacks are dropped while it is unset. Every callback runs on
 * the caller's thread except adAvailabilityResponse, which is posted to the main thread.
 */
package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Wrapper for collected listeners.
 */

public class FuseSDKListenerWrapper implements FuseSDKListener, GameDataListener
{

    /**
     * Calls go to a FuseSDKListenerStub until setListener supplies a listener. The forwarding
     * methods dereference this field without checks, so it must never be null.
     */
    @NonNull
    private FuseSDKListener listener = new FuseSDKListenerStub();
    /**
     * Bound to the main looper, so posted tasks run on the main thread whatever thread created the
     * wrapper.
     */
    @NonNull
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null, and null is the default. Each game data callback checks it and drops the event
     * when it is unset.
     */
    private GameDataListener gameDataListener;

    /**
     * Forwarded at once on the calling thread, like every other callback here except
     * adAvailabilityResponse.
     */
    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo)
    {
        listener.IAPOfferAcceptedWithObject(offerInfo);
    }

    @Override
    public void accountLoginComplete(final int accountType, final String accountID)
    {
        listener.accountLoginComplete(accountType, accountID);
    }

    @Override
    public void accountLoginError(final String originalAccountID, final FuseError error)
    {
        listener.accountLoginError(originalAccountID, error);
    }

    @Override
    public void adAvailabilityResponse(final boolean available, final String zoneName, final int errorCode)
    {
        // Only this callback is deferred to the main thread. The listener field is read when the
        // task runs, not when it is posted, so a listener set in between receives the response.
        mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.adAvailabilityResponse(available, zoneName, errorCode);
            }
        });
    }

    @Override
    public void adDeclined()
    {
        listener.adDeclined();
    }

    @Override
    public void adDidShow(int network, int mediaType)
    {
        listener.adDidShow(network, mediaType);
    }

    @Override
    public void adFailedToDisplay()
    {
        listener.adFailedToDisplay();
    }

    @Override
    public void adWillClose()
    {
        listener.adWillClose();
    }

    @Override
    public void didReceiveGCMRegistrationToken(String token)
    {
        listener.didReceiveGCMRegistrationToken(token);
    }

    @Override
    public void friendAccepted(String fuseId, FuseError error)
    {
        listener.friendAccepted(fuseId, error);
    }

    @Override
    public void friendAdded(String fuseId, FuseError error)
    {
        listener.friendAdded(fuseId, error);
    }

    @Override
    public void friendRejected(String fuseId, FuseError error)
    {
        listener.friendRejected(fuseId, error);
    }

    @Override
    public void friendRemoved(String fuseId, FuseError error)
    {
        listener.friendRemoved(fuseId, error);
    }

    @Override
    public void friendsListError(FuseError error)
    {
        listener.friendsListError(error);
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> friendsList)
    {
        listener.friendsListUpdated(friendsList);
    }

    @Override
    public void friendsMigrated(String newFuseId, FuseError error)
    {
        listener.friendsMigrated(newFuseId, error);
    }

    @Override
    public void gameConfigurationReceived()
    {
        listener.gameConfigurationReceived();
    }

    /**
     * GameDataListener methods, forwarded to the game data listener if one is set.
     */
    @Override
    public void gameDataError(FuseError error, int code)
    {
        // Needed because this listener has no stub substitute. An error that arrives while none is
        // set is lost, not queued.
        if (gameDataListener != null)
        {
            gameDataListener.gameDataError(error, code);
        }
    }

    @Override
    public void gameDataReceived(String id, HashMap<String, String> data, int code)
    {
        if (gameDataListener != null)
        {
            gameDataListener.gameDataReceived(id, data, code);
        }
    }

    @Override
    public void gameDataSetAcknowledged(int code) {
        if (gameDataListener != null)
        {
            gameDataListener.gameDataSetAcknowledged(code);
        }
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url)
    {
        listener.handleAdClickWithUrl(url);
    }

    @Override
    public void notificationAction(String action)
    {
        listener.notificationAction(action);
    }

    @Override
    public void notificationWillClose()
    {
        listener.notificationWillClose();
    }

    @Override
    public void purchaseVerification(int verified, String transactionId, String originalTransactionId)
    {
        listener.purchaseVerification(verified, transactionId, originalTransactionId);
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo)
    {
        listener.rewardedAdCompleteWithObject(rewardedInfo);
    }

    @Override
    public void sessionLoginError(FuseError error)
    {
        listener.sessionLoginError(error);
    }

    @Override
    public void sessionStartReceived()
    {
        listener.sessionStartReceived();
    }

    /**
     * Passing null stops game data forwarding. Events are not buffered for a listener set later.
     */
    public void setGameDataListener(GameDataListener gdl)
    {
        gameDataListener = gdl;
    }

    /**
     * Null is allowed and detaches the current listener without leaving the field null.
     */
    public void setListener(@Nullable FuseSDKListener listener)
    {
        if (listener != null)
        {
            this.listener = listener;
        }
        else
        {
            // Restores the same kind of no-op target used at construction, so the forwarding
            // methods never hit a null listener.
            this.listener = new FuseSDKListenerStub();
        }
    }

    @Override
    public void timeUpdated(Date date)
    {
        listener.timeUpdated(date);
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo)
    {
        listener.virtualGoodsOfferAcceptedWithObject(offerInfo);
    }
}
