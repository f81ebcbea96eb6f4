/*
 * Base for tests that play the game's part. Before each test it starts ApiServerStandIn, writes
 * app meta-data pointing the SDK at it, clears VastCacheManager's static instance and builds a
 * resumed Activity; after each test it stops the server. Subclasses call start to open a session
 * with a Recorder, whose callbacks append text lines to heard. They then poll those lines with
 * heard, or the server's actions with received. preload and show wrap the ad calls, and show
 * returns the ContainerActivity built from the intent the game started.
 */
package com.peltabex.mediation;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.peltabex.mediation.ads.ContainerActivity;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.player.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game driving the SDK through FuseSDK against the API server stand-in: the server, the app's
 * meta-data pointing at it, the game's activity, and what the game's listener heard.
 */
public abstract class GameTestBase {
    protected ApiServerStandIn server;
    /**
     * A new one is built in every test. Tests read it with game.get and drive its lifecycle
     * through pause and resume.
     */
    protected ActivityController<Activity> game;
    /** What the game heard, one line a callback. */
    protected final List<String> heard = new CopyOnWriteArrayList<>();

    /** The host app's part: the meta-data that points the SDK at the server stand-in. */
    static void pointAppAt(ApiServerStandIn server) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.peltabex.mediation.apiurl", server.hostAndPort());
        metaData.putBoolean("com.peltabex.mediation.usessl", false);
        // Robolectric's shadow package manager lets the meta-data be replaced in place, as a
        // manifest would set it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Before
    public void startServer() throws Exception {
        server = ApiServerStandIn.start();
        pointAppAt(server);
        // The VAST cache is one per process: each test's FuseCore builds its own.
        Field vastCache = VastCacheManager.class.getDeclaredField("instance");
        vastCache.setAccessible(true);
        vastCache.set(null, null);
        // setup takes the activity through create, start and resume before any test code runs.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts a session through FuseSDK and waits until the game hears it started. */
    protected void start(String appId) throws InterruptedException {
        Recorder recorder = new Recorder();
        FuseSDK.startSession(appId, game.get(), null, recorder);
        // One Recorder serves both session and game-data callbacks. The "session" prefix also
        // matches sessionLoginError, so start returns after a failed start as well.
        FuseSDK.setGameDataListener(recorder);
        heard("session", 1);
    }

    /** Waits until the game has heard the count-th callback whose line starts so, and returns it. */
    protected String heard(String start, int count) throws InterruptedException {
        // The list is cleared and refilled on every poll, so what is returned comes from the poll
        // that succeeded.
        List<String> lines = new ArrayList<>();
        waitFor(() -> {
            lines.clear();
            for (String line : heard) {
                if (line.startsWith(start)) {
                    lines.add(line);
                }
            }
            // Lines count in the order they were added, so count 3 returns the third match. count
            // must be at least 1, because the result is lines.get(count - 1).
            return lines.size() >= count;
        });
        return lines.get(count - 1);
    }

    /** Waits until the server has received an action of this type whose key has this value, and returns it. */
    protected JSONObject received(ActionType type, String key, Object value) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject action : server.received(type)) {
                // This keeps the last matching action, since a non-match leaves found unchanged.
                // The comparison is by text, so the int 401 matches a field holding "401", and a
                // missing key reads as an empty string.
                found[0] = action.optString(key).equals(String.valueOf(value)) ? action : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Preloads the zone's ad and waits until the game hears it is available. */
    protected void preload(String zone) throws InterruptedException {
        FuseSDK.preloadAd(zone);
        // The response carries the zone in lower case, so preload("RichMedia") waits for
        // "adAvailabilityResponse true richmedia". A false response does not satisfy this wait.
        heard("adAvailabilityResponse true " + zone.toLowerCase(), 1);
    }

    /** Shows the zone's ad: the game's activity starts the container, which then runs. */
    protected Activity show(String zone, HashMap<String, String> options) {
        FuseSDK.showAd(zone, options);
        // Robolectric records started activities rather than launching them. The container is
        // therefore built here from the recorded intent, which getNextStartedActivity also removes
        // from the queue.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** Writes down what the game hears. */
    protected class Recorder extends FuseSDKListenerStub implements GameDataListener {
        private void hear(Object... values) {
            StringBuilder line = new StringBuilder();
            for (Object value : values) {
                // Values are joined by single spaces. A null prints as "null", and an empty string
                // still adds its space, as in "purchaseVerification 0  ".
                line.append(line.length() == 0 ? "" : " ").append(value);
            }
            heard.add(line.toString());
        }

        @Override public void sessionStartReceived() { hear("sessionStartReceived"); }
        @Override public void sessionLoginError(FuseError error) { hear("sessionLoginError", error); }
        @Override public void gameConfigurationReceived() { hear("gameConfigurationReceived"); }
        @Override public void accountLoginComplete(int type, String accountId) { hear("accountLoginComplete", type, accountId); }
        @Override public void accountLoginError(String accountId, FuseError error) { hear("accountLoginError", accountId, error); }
        @Override public void friendAdded(String fuseId, FuseError error) { hear("friendAdded", fuseId, error); }
        @Override public void friendAccepted(String fuseId, FuseError error) { hear("friendAccepted", fuseId, error); }
        @Override public void friendRejected(String fuseId, FuseError error) { hear("friendRejected", fuseId, error); }
        @Override public void friendRemoved(String fuseId, FuseError error) { hear("friendRemoved", fuseId, error); }
        @Override public void friendsMigrated(String fuseId, FuseError error) { hear("friendsMigrated", fuseId, error); }
        @Override public void friendsListError(FuseError error) { hear("friendsListError", error); }
        @Override public void friendsListUpdated(ArrayList<Player> players) {
            StringBuilder list = new StringBuilder();
            for (Player p : players) {
                // Each player is written as alias, fuse id and pending flag, with players
                // separated by a comma and a space, for example "[Bob 100001 false]".
                list.append(list.length() == 0 ? "" : ", ").append(p.alias).append(' ').append(p.fuseId).append(' ').append(p.pending);
            }
            hear("friendsListUpdated", "[" + list + "]");
        }
        @Override public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
            hear("purchaseVerification", verified, transactionId, originalTransactionId);
        }
        @Override public void timeUpdated(Date serverTime) {
            // This records only whether the server time is within 60 seconds of the local clock,
            // never the time itself.
            hear("timeUpdated", Math.abs(serverTime.getTime() - System.currentTimeMillis()) < 60000);
        }
        @Override public void notificationAction(String action) { hear("notificationAction", action); }
        @Override public void notificationWillClose() { hear("notificationWillClose"); }
        @Override public void gameDataError(FuseError error, int requestId) { hear("gameDataError", error, requestId); }
        @Override public void gameDataReceived(String accountId, HashMap<String, String> data, int requestId) {
            hear("gameDataReceived", accountId, data, requestId);
        }
        @Override public void gameDataSetAcknowledged(int requestId) { hear("gameDataSetAcknowledged", requestId); }
        @Override public void adAvailabilityResponse(boolean available, String zone, int error) {
            // The error code is not recorded, so lines differ only by availability and zone.
            hear("adAvailabilityResponse", available, zone);
        }
        /**
         * Only the network is recorded, not the media type.
         */
        @Override public void adDidShow(int network, int mediaType) { hear("adDidShow", network); }
        @Override public void adFailedToDisplay() { hear("adFailedToDisplay"); }
        @Override public void adDeclined() { hear("adDeclined"); }
        @Override public void handleAdClickWithUrl(String url) { hear("handleAdClickWithUrl", url); }
        @Override public void adWillClose() { hear("adWillClose"); }
        @Override public void rewardedAdCompleteWithObject(RewardedInfo reward) { hear("rewardedAdComplete", reward.rewardAmount); }
        @Override public void IAPOfferAcceptedWithObject(IAPOfferInfo offer) { hear("IAPOfferAccepted", offer.productId, offer.productPrice); }
        @Override public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer) {
            // The word "for" separates the item amount and name from the price and currency.
            hear("virtualGoodsOfferAccepted", offer.itemAmount, offer.itemName, "for", offer.purchasePrice, offer.purchaseCurrency);
        }
    }
}
