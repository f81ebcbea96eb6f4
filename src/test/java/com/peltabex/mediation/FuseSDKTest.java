/*
 * Runs the game-facing FuseSDK calls against the API server through GameTestBase. Each test
 * asserts both the Recorder's lines in heard and the actions the server received. Tests cover
 * opt-out, a debug marker file, a refused app id, suspend and resume, each login kind, friends,
 * per-player game data, events and purchases, and in-app messages. Most waits use heard(prefix,
 * n), which blocks until the n-th line with that prefix exists, so n must grow with each further
 * callback of the same kind.
 */
package com.peltabex.mediation;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.player.Gender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** Each job a game does through FuseSDK, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FuseSDKTest extends GameTestBase {
    @Test
    public void sessionStartsWithConfigAndWithoutIdentifyingFieldsWhenOptedOut() throws Exception {
        start("app-1");
        assertTrue(FuseSDK.isSessionStarted());
        // The configuration arrives with the session start, and getValue reads the difficulty it
        // supplied.
        heard("gameConfigurationReceived", 1);
        assertEquals("hard", FuseSDK.getValue("difficulty"));
        FuseSDK.setOptOut(true);
        // This second start on the same activity passes a null listener, so only the server side
        // of it can be checked.
        FuseSDK.startSession("app-1", game.get(), null, null);
        // The wait is on the server's session count because no callback will be heard for this
        // start.
        waitFor(() -> server.sessions().size() == 2);
        // NewSessionHandler hands the reply's session id to RequestBuilder: the next request carries it.
        assertEquals(server.sessions().get(0),
                server.requests().stream().filter(r -> r.has("session_id")).findFirst().get().getString("session_id"));

        // These device and locale fields must be present in the first SESSION_START and absent
        // from the opted-out one.
        String[] identifying = {"name", "model", "sysver", "machine", "country", "language", "tz", "tzo", "carrier"};
        JSONObject first = server.received(ActionType.SESSION_START).get(0);
        JSONObject optedOut = server.received(ActionType.SESSION_START).get(1);
        for (String key : identifying) {
            assertTrue(key, first.has(key));
            assertFalse(key, optedOut.has(key));
        }
        assertTrue(optedOut.getBoolean("opt_out"));
        // The first request tracks the device, while the last one, sent after opting out, does
        // not.
        assertTrue(server.requests().get(0).getBoolean("track_device"));
        assertFalse(server.requests().get(server.requests().size() - 1).getBoolean("track_device"));
    }

    @Test
    public void debugMarkerInSharedStorageIsIgnoredByAReleaseBuild() throws Exception {
        // Creates the marker file in external storage before starting. An empty Fuse.DebugSettings
        // log afterwards shows that the SDK took no action on it.
        File marker = new File(Environment.getExternalStorageDirectory(), "awwyiss");
        marker.getParentFile().mkdirs();
        Files.write(marker.toPath(), "staging".getBytes());
        start("app-1");
        assertTrue(ShadowLog.getLogsForTag("Fuse.DebugSettings").isEmpty());
    }

    @Test
    public void startRefusedByTheServerReachesSessionLoginError() throws Exception {
        server.refuseAppId("unknown-app");
        FuseSDK.startSession("unknown-app", game.get(), null, new Recorder());
        // The prefix "session" also matches "sessionLoginError", so this wait ends on the failure
        // line.
        assertEquals("sessionLoginError SERVER_ERROR", heard("session", 1));
        assertFalse(FuseSDK.isSessionStarted());
    }

    @Test
    public void pausePastTheSuspendTimeoutSuspendsAndResumeResumes() throws Exception {
        start("app-1");
        game.pause();
        // This is a wall-clock sleep, so this test alone runs at least fifteen seconds.
        Thread.sleep(15000); // ActivityMonitor's suspend timeout, on a real timer
        waitFor(() -> !server.received(ActionType.SUSPEND_SESSION).isEmpty());
        game.resume();
        waitFor(() -> !server.received(ActionType.RESUME_SESSION).isEmpty());
        // The order checked is suspend after the timeout, resume on return, and end on endSession.
        FuseSDK.endSession();
        waitFor(() -> !server.received(ActionType.SESSION_END).isEmpty());
    }

    @Test
    public void eachAccountKindLogsInWithTheServersFuseId() throws Exception {
        start("app-1");
        FuseSDK.loginWithEmail("ann@example.com", "Ann");
        // The type codes asserted are 6 for email, 7 for device, 2 for loginWithFacebook, 8 for
        // loginWithGooglePlay, 3 for loginWithTwitter and 5 for loginWithFuse.
        assertEquals("accountLoginComplete 6 ann@example.com", heard("account", 1));
        String ann = FuseSDK.getLoggedInFuseID();
        FuseSDK.loginWithDevice("Phone");
        assertEquals("accountLoginComplete 7 Phone", heard("account", 2));
        FuseSDK.loginWithFacebook("fb-1", "Fb", "token");
        assertEquals("accountLoginComplete 2 fb-1", heard("account", 3));
        FuseSDK.loginWithGooglePlay("token", "gp-1");
        assertEquals("accountLoginComplete 8 gp-1", heard("account", 4));
        FuseSDK.loginWithTwitter("tw-1", "Tw");
        assertEquals("accountLoginComplete 3 tw-1", heard("account", 5));
        // Five new accounts were created in turn, numbered from 100001 as the friends test also
        // relies on. The fifth, the Twitter one, is therefore 100005, and the logged-in id follows
        // the last login.
        assertEquals("100005", FuseSDK.getLoggedInFuseID());
        FuseSDK.loginWithFuse(ann, "Ann");
        assertEquals("accountLoginComplete 5 " + ann, heard("account", 6));
        // An unknown fuse id yields SERVER_ERROR with a null account id.
        FuseSDK.loginWithFuse("404", "Nobody");
        assertEquals("accountLoginError null SERVER_ERROR", heard("account", 7));
        // Logging in again with the same email returns Ann's first account. Only the eighth
        // account line is awaited; its text is not checked.
        FuseSDK.loginWithEmail("ann@example.com", "Ann");
        heard("account", 8);
        assertEquals(ann, FuseSDK.getLoggedInFuseID());
    }

    @Test
    public void friendsAreAddedListedMovedAndMessaged() throws Exception {
        start("app-1");
        // Bob and Cid log in first and take 100001 and 100002. Ann logs in last and makes the
        // friend calls.
        FuseSDK.loginWithTwitter("bob", "Bob");
        heard("account", 1);
        FuseSDK.loginWithTwitter("cid", "Cid");
        heard("account", 2);
        FuseSDK.loginWithEmail("ann@example.com", "Ann");
        heard("account", 3);
        FuseSDK.addFriend("100001");
        FuseSDK.addFriend("100002");
        FuseSDK.acceptFriend("100001");
        FuseSDK.rejectFriend("100002");
        // An id the server does not know gets BAD_DATA, not SERVER_ERROR.
        FuseSDK.addFriend("404");
        FuseSDK.updateFriendsList();
        assertEquals("friendsListUpdated [Bob 100001 false]", heard("friendsList", 1));
        // The prefix "friend" also matches friendsListUpdated, friendsMigrated and friendRemoved
        // lines. These five indexes hold only if the callbacks arrive in the order the calls were
        // made.
        assertEquals(Arrays.asList("friendAdded 100001 NONE", "friendAdded 100002 NONE", "friendAccepted 100001 NONE",
                "friendRejected 100002 NONE", "friendAdded 404 BAD_DATA"),
                Arrays.asList(heard("friend", 1), heard("friend", 2), heard("friend", 3), heard("friend", 4), heard("friend", 5)));

        FuseSDK.sendNotificationToFriend("100001", "Hi Bob");
        FuseSDK.sendNotificationToAllFriends("Hi all");
        // Ann's friends, which at this point means Bob, are migrated to Cid before Ann removes
        // Bob. That is why Cid's list below still shows Bob.
        FuseSDK.migrateFriends("100002");
        FuseSDK.removeFriend("100001");
        FuseSDK.updateFriendsList();
        assertEquals("friendsListUpdated []", heard("friendsList", 2));
        assertEquals("friendsMigrated 100002 NONE", heard("friendsMigrated", 1));
        assertEquals("friendRemoved 100001 NONE", heard("friendRemoved", 1));
        // The single push carries the friend's fuse id and message; for the push to all friends,
        // only the message is checked.
        assertEquals("100001 Hi Bob", server.received(ActionType.SEND_PUSH_USER).get(0).getString("fuse_id")
                + " " + server.received(ActionType.SEND_PUSH_USER).get(0).getString("message"));
        assertEquals("Hi all", server.received(ActionType.SEND_PUSH_LIST).get(0).getString("message"));

        FuseSDK.loginWithTwitter("cid", "Cid");
        heard("account", 4);
        FuseSDK.updateFriendsList();
        assertEquals("friendsListUpdated [Bob 100001 false]", heard("friendsList", 3));
    }

    @Test
    public void friendLackingItsTypeOrPendingIsSkippedAndTheOthersListed() throws Exception {
        start("app-1");
        FuseSDK.loginWithTwitter("bob", "Bob");
        heard("account", 1);
        // The first friend lacks a type, the second has type 3 and is pending, and the third has a
        // type but no pending attribute. Only the second is listed, with pending shown as true.
        server.setReply(ActionType.GET_FRIENDS_LIST, "<friends_list error=\"0\">"
                + "<friend fuse_id=\"1\" pending=\"0\" alias=\"Al\" account_id=\"al\"/>"
                + "<friend fuse_id=\"2\" type=\"3\" pending=\"1\" alias=\"Cy\" account_id=\"cy\"/>"
                + "<friend fuse_id=\"3\" type=\"3\" alias=\"Di\" account_id=\"di\"/></friends_list>");
        FuseSDK.updateFriendsList();
        assertEquals("friendsListUpdated [Cy 2 true]", heard("friendsList", 1));
    }

    @Test
    public void gameDataIsKeptPerPlayer() throws Exception {
        start("app-1");
        // Before any login, the call returns -1 and reports BAD_DATA with request id -1.
        assertEquals(-1, FuseSDK.getGameData(null, null, null));
        assertEquals("gameDataError BAD_DATA -1", heard("gameData", 1));
        FuseSDK.loginWithTwitter("bob", "Bob");
        heard("account", 1);
        FuseSDK.loginWithEmail("ann@example.com", "Ann");
        heard("account", 2);
        // A null fuse id writes to the logged-in player, Ann, while the second call writes to
        // Bob's id, 100001.
        FuseSDK.setGameData(null, null, new HashMap<>(Collections.singletonMap("level", "3")));
        FuseSDK.setGameData("100001", null, new HashMap<>(Collections.singletonMap("gift", "gold")));
        // The third gameData line is the second set's acknowledgement, carrying id 1. The gets
        // that follow carry 2, 3 and 4.
        assertEquals("gameDataSetAcknowledged 1", heard("gameData", 3));
        FuseSDK.getGameData(null, null, new ArrayList<>(Collections.singletonList("level")));
        assertEquals("gameDataReceived ann@example.com {level=3} 2", heard("gameData", 4));
        FuseSDK.getGameData("100001", null, null);
        // The account id in the reply is the logged-in player's, even when Bob's data is read.
        assertEquals("gameDataReceived ann@example.com {gift=gold} 3", heard("gameData", 5));
        FuseSDK.getGameData("404", null, null);
        assertEquals("gameDataError SERVER_ERROR 4", heard("gameData", 6));
    }

    @Test
    public void eventsPurchasesPlayerInfoAndServerTimeReachTheServer() throws Exception {
        start("app-1");
        // Ids 2 and 12 are accepted with an int and a String value, while 11 returns false. Only
        // the two accepted events reach the server.
        assertTrue(FuseSDK.registerCustomEvent(2, 40));
        assertTrue(FuseSDK.registerCustomEvent(12, "gold"));
        assertFalse(FuseSDK.registerCustomEvent(11, 40));
        FuseSDK.registerEvent("start");
        FuseSDK.registerEvent("shop", "sword", "blue", "big", "5");
        FuseSDK.registerEvent("level", "1", "won", new JSONObject().put("stars", 3));
        FuseSDK.registerInAppPurchase(new VerifiedPurchase("0", "tok", "gems", "order-1", 1700000000000L, "dev"), 0.99f, "USD");
        FuseSDK.registerVirtualGoodsPurchase(4, 2, 1);
        FuseSDK.registerAge(30);
        FuseSDK.registerBirthday("1995-04-01");
        FuseSDK.registerGender(Gender.FEMALE);
        FuseSDK.registerParentalConsent(true);
        FuseSDK.registerResource(1, 250);
        FuseSDK.updateServerTime();
        // The verification flag is 0 and both transaction ids are empty. Because Recorder joins
        // values with spaces, the line ends in two spaces.
        assertEquals("purchaseVerification 0  ", heard("purchase", 1));
        // "true" means the server time is within a minute of the local clock.
        assertEquals("timeUpdated true", heard("time", 1));

        assertEquals(2, server.received(ActionType.REGISTER_CUSTOM_EVENT).size());
        assertEquals("gold", server.received(ActionType.REGISTER_CUSTOM_EVENT).get(1).getString("event_val"));
        assertEquals("start", server.received(ActionType.ANALYTICS).get(0).getString("event"));
        assertEquals("5", server.received(ActionType.ANALYTICS).get(1).getString("v"));
        assertEquals(3, server.received(ActionType.ANALYTICS).get(2).getJSONObject("dictionary").getInt("stars"));
        assertEquals("order-1", server.received(ActionType.INAPP_PURCHASE).get(0).getString("order_id"));
        assertEquals(4, server.received(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE).get(0).getInt("vg_id"));
        assertEquals(30, server.received(ActionType.AGE_UPDATE).get(0).getInt("age"));
        // Age and birthday both arrive as AGE_UPDATE actions, in call order.
        assertEquals("1995-04-01", server.received(ActionType.AGE_UPDATE).get(1).getString("birthdate"));
        // Gender.FEMALE is sent as 2.
        assertEquals(2, server.received(ActionType.GENDER_UPDATE).get(0).getInt("gender"));
        assertTrue(server.received(ActionType.REGISTER_PARENTAL_CONSENT).get(0).getBoolean("consent"));
        assertEquals(250, server.received(ActionType.REGISTER_RESOURCE).get(0).getInt("value"));
        // Only this test's one session has been played.
        assertEquals(1, FuseSDK.gamesPlayed());
    }

    @Test
    public void inAppMessagesAreShownAndReported() throws Exception {
        start("app-1");
        // The session reply already makes a message available, so none is requested.
        assertTrue(FuseSDK.isNotificationAvailable());
        FuseSDK.showNotifications();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try the new levels", shadowOf(dialog).getMessage().toString());
        // The neutral button carries the message's action. Its action line is heard first, then
        // the close.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Arrays.asList("notificationAction open_levels", "notificationWillClose"),
                Arrays.asList(heard("notification", 1), heard("notification", 2)));
        waitFor(() -> !server.received(ActionType.NOTIFICATION_CLICK).isEmpty());
        assertEquals(7, server.received(ActionType.NOTIFICATION_CLICK).get(0).getInt("message_id"));
        // The view action is read without a wait, after the wait for the click.
        assertEquals(1, server.received(ActionType.NOTIFICATION_VIEW).get(0).getInt("shown_on_play"));
    }

    @Test
    public void inAppMessageLeftWithBackClosesUnactioned() throws Exception {
        start("app-1");
        FuseSDK.showNotifications();
        // Back closes the dialog without an action, so the first notification line is the close.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("notificationWillClose", heard("notification", 1));
    }
}
