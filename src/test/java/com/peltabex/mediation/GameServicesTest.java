package com.peltabex.mediation;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peltabex.mediation.analytics.AnalyticsEventManager;
import com.peltabex.mediation.analytics.GameProgressManager;
import com.peltabex.mediation.analytics.ServerTimeManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ApiHarness;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.events.CustomEventManager;
import com.peltabex.mediation.gameconfig.GameDataManager;
import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.login.FriendsListManager;
import com.peltabex.mediation.login.LoginManager;
import com.peltabex.mediation.player.Gender;
import com.peltabex.mediation.player.Player;
import com.peltabex.mediation.util.PersistentStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The game services, each reaching the API server stand-in through the managers FuseCore builds. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private ApiServerStandIn server;
    /** What the game heard, one line a callback. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private LoginManager login;
    private FriendsListManager friends;
    private GameDataManager gameData;
    private CustomEventManager customEvents;
    private UserInfoManager userInfo;
    private GameProgressManager progress;
    private ServerTimeManager serverTime;
    private AnalyticsEventManager analytics;

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        ApiHarness harness = new ApiHarness(RuntimeEnvironment.getApplication(), server, "app-1");
        FuseSDKListenerWrapper listener = new FuseSDKListenerWrapper();
        listener.setListener(new Recorder());
        listener.setGameDataListener(new Recorder());
        login = new LoginManager(harness.api, listener);
        friends = new FriendsListManager(harness.api, listener);
        gameData = new GameDataManager(harness.api, listener);
        customEvents = new CustomEventManager(harness.api);
        userInfo = new UserInfoManager(harness.api, new PersistentStorage(RuntimeEnvironment.getApplication()));
        progress = new GameProgressManager(3, harness.api);
        serverTime = new ServerTimeManager(harness.api, listener);
        analytics = new AnalyticsEventManager(harness.api, listener);
        harness.api.setUserInfoManager(userInfo);
        harness.handlers.addHandlers(new ResponseHandler[] {serverTime});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the game has heard this many callbacks, and returns the last one. */
    private String heardNo(int count) throws InterruptedException {
        waitFor(() -> heard.size() >= count);
        return heard.get(count - 1);
    }

    /** Does what the game does, then waits for the one callback it brings. */
    private String hear(Runnable call) throws InterruptedException {
        int count = heard.size() + 1;
        call.run();
        return heardNo(count);
    }

    @Test
    public void eachAccountKindLogsInWithTheServersFuseId() throws Exception {
        assertEquals("accountLoginComplete 6 ann@example.com", hear(() -> login.loginWithEmail("ann@example.com", "Ann")));
        String ann = login.getLoggedInFuseID();
        assertEquals("accountLoginComplete 7 Phone", hear(() -> login.loginWithDevice("Phone")));
        assertEquals("accountLoginComplete 2 fb-1", hear(() -> login.loginWithFacebook("fb-1", "Fb", "token")));
        assertEquals("accountLoginComplete 8 gp-1", hear(() -> login.loginWithGooglePlay("token", "gp-1")));
        assertEquals("accountLoginComplete 3 tw-1", hear(() -> login.loginWithTwitter("tw-1", "Tw")));
        assertEquals("100005", login.getLoggedInFuseID());
        assertEquals("accountLoginComplete 5 " + ann, hear(() -> login.loginWithFuse(ann, "Ann")));
        assertEquals("accountLoginError null SERVER_ERROR", hear(() -> login.loginWithFuse("404", "Nobody")));
        hear(() -> login.loginWithEmail("ann@example.com", "Ann"));
        assertEquals(ann, login.getLoggedInFuseID());
    }

    @Test
    public void friendsAreAddedListedMovedAndMessaged() throws Exception {
        hear(() -> login.loginWithTwitter("bob", "Bob"));
        hear(() -> login.loginWithTwitter("cid", "Cid"));
        hear(() -> login.loginWithEmail("ann@example.com", "Ann"));
        String bob = "100001", cid = "100002";
        friends.addFriend(login.getAccount(), bob);
        friends.addFriend(login.getAccount(), cid);
        friends.acceptFriend(login.getAccount(), bob);
        friends.rejectFriend(login.getAccount(), cid);
        friends.addFriend(login.getAccount(), "404");
        friends.updateFriendsList(login.getAccount());
        assertEquals(Arrays.asList("friendAdded 100001 NONE", "friendAdded 100002 NONE", "friendAccepted 100001 NONE",
                "friendRejected 100002 NONE", "friendAdded 404 BAD_DATA", "friendsListUpdated [Bob 100001 false]"),
                Arrays.asList(heardNo(4), heardNo(5), heardNo(6), heardNo(7), heardNo(8), heardNo(9)));

        friends.sendNotificationToFriend(login.getAccount(), bob, "Hi Bob");
        friends.sendNotificationToAllFriends(login.getAccount(), "Hi all");
        friends.migrateFriends(login.getAccount(), cid);
        friends.removeFriend(login.getAccount(), bob);
        friends.updateFriendsList(login.getAccount());
        assertEquals(Arrays.asList("friendsMigrated 100002 NONE", "friendRemoved 100001 NONE", "friendsListUpdated []"),
                Arrays.asList(heardNo(10), heardNo(11), heardNo(12)));
        assertEquals("Hi Bob", server.received(ActionType.SEND_PUSH_USER).get(0).getString("message"));
        assertEquals(bob, server.received(ActionType.SEND_PUSH_USER).get(0).getString("fuse_id"));
        assertEquals("Hi all", server.received(ActionType.SEND_PUSH_LIST).get(0).getString("message"));

        hear(() -> login.loginWithTwitter("cid", "Cid"));
        assertEquals("friendsListUpdated [Bob 100001 false]", hear(() -> friends.updateFriendsList(login.getAccount())));
    }

    @Test
    public void gameDataIsKeptPerPlayer() throws Exception {
        assertEquals("gameDataError BAD_DATA -1", hear(() -> gameData.getGameData(login.getAccount(), null, null, null)));
        hear(() -> login.loginWithTwitter("bob", "Bob"));
        hear(() -> login.loginWithEmail("ann@example.com", "Ann"));
        gameData.setGameData(login.getAccount(), null, null, new HashMap<>(Collections.singletonMap("level", "3")));
        gameData.setGameData(login.getAccount(), "100001", null, new HashMap<>(Collections.singletonMap("gift", "gold")));
        assertEquals("gameDataSetAcknowledged 1", heardNo(5));
        assertEquals("gameDataReceived ann@example.com {level=3} 2",
                hear(() -> gameData.getGameData(login.getAccount(), null, null, new ArrayList<>(Collections.singletonList("level")))));
        assertEquals("gameDataReceived  {gift=gold} 3", hear(() -> gameData.getGameData(null, "100001", null, null)));
        assertEquals("gameDataError SERVER_ERROR 4", hear(() -> gameData.getGameData(null, "404", null, null)));
    }

    @Test
    public void eventsPurchasesAndPlayerInfoReachTheServer() throws Exception {
        assertTrue(customEvents.registerCustomEvent(2, 40));
        assertTrue(customEvents.registerCustomEvent(12, "gold"));
        assertFalse(customEvents.registerCustomEvent(11, 40));
        analytics.registerEvent("start");
        analytics.registerEvent("shop", "sword", "blue", "big", "5");
        analytics.registerEvent("level", "1", "won", new JSONObject().put("stars", 3));
        analytics.registerInAppPurchase(new VerifiedPurchase("0", "tok", "gems", "order-1", 1700000000000L, "dev"), 0.99f, "USD");
        analytics.registerVirtualGoodsPurchase(4, 2, 1);
        userInfo.registerAge(30);
        userInfo.registerBirthday("1995-04-01");
        userInfo.registerGender(Gender.FEMALE);
        userInfo.registerParentalConsent(true);
        progress.registerResource(1, 250);
        assertEquals("purchaseVerification 0  ", heardNo(1));

        assertEquals(2, server.received(ActionType.REGISTER_CUSTOM_EVENT).size());
        assertEquals("gold", server.received(ActionType.REGISTER_CUSTOM_EVENT).get(1).getString("event_val"));
        assertEquals(3, server.received(ActionType.ANALYTICS).get(2).getJSONObject("dictionary").getInt("stars"));
        assertEquals("order-1", server.received(ActionType.INAPP_PURCHASE).get(0).getString("order_id"));
        assertEquals(4, server.received(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE).get(0).getInt("vg_id"));
        assertEquals(30, server.received(ActionType.AGE_UPDATE).get(0).getInt("age"));
        assertEquals("1995-04-01", server.received(ActionType.AGE_UPDATE).get(1).getString("birthdate"));
        assertEquals(2, server.received(ActionType.GENDER_UPDATE).get(0).getInt("gender"));
        assertTrue(server.received(ActionType.REGISTER_PARENTAL_CONSENT).get(0).getBoolean("consent"));
        assertEquals(250, server.received(ActionType.REGISTER_RESOURCE).get(0).getInt("value"));
        assertEquals(3, progress.gamesPlayed());

        // The opt-out holds from the next request on.
        userInfo.setOptOut(true);
        assertTrue(userInfo.getOptOut());
        assertEquals("timeUpdated true", hear(serverTime::updateServerTime));
        assertTrue(server.received(ActionType.USER_OPT_OUT).get(0).getBoolean("opt_out"));
        assertTrue(server.requests().get(0).getBoolean("track_device"));
        assertFalse(server.requests().get(1).getBoolean("track_device"));
    }

    /** Writes down what the game hears. */
    private class Recorder extends FuseSDKListenerStub implements GameDataListener {
        private void hear(Object... values) {
            StringBuilder line = new StringBuilder();
            for (Object value : values) {
                line.append(line.length() == 0 ? "" : " ").append(value);
            }
            heard.add(line.toString());
        }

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
                list.append(list.length() == 0 ? "" : ", ").append(p.alias).append(' ').append(p.fuseId).append(' ').append(p.pending);
            }
            hear("friendsListUpdated", "[" + list + "]");
        }
        @Override public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
            hear("purchaseVerification", verified, transactionId, originalTransactionId);
        }
        @Override public void timeUpdated(Date serverTime) {
            hear("timeUpdated", Math.abs(serverTime.getTime() - System.currentTimeMillis()) < 60000);
        }
        @Override public void gameDataError(FuseError error, int requestId) { hear("gameDataError", error, requestId); }
        @Override public void gameDataReceived(String accountId, HashMap<String, String> data, int requestId) {
            hear("gameDataReceived", accountId, data, requestId);
        }
        @Override public void gameDataSetAcknowledged(int requestId) { hear("gameDataSetAcknowledged", requestId); }
    }
}
