/*
 * Exercises the API layer directly, without FuseSDK. An ApiHarness wraps an ApiServerStandIn, each
 * test adds the response handlers it needs to the harness, calls API methods, and then inspects
 * what the server received and what Heard listeners saw. The tests cover a session start filling
 * game config and ad zones, the server switching off an action type, a DNS entry repointing the
 * endpoint, refused or non-XML replies reaching the listener as failures, and the exact keys each
 * API call puts into its action. Requests complete asynchronously, so every test polls with
 * waitFor before it asserts.
 */
package com.peltabex.mediation.api;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListenerWrapper;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.api.handlers.ActionBlockHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.api.handlers.DNSHandler;
import com.peltabex.mediation.api.handlers.GameConfigHandler;
import com.peltabex.mediation.api.handlers.RTATimingReporter;
import com.peltabex.mediation.gameconfig.GameConfigManager;
import com.peltabex.mediation.listener.FuseSDKListenerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    private ApiServerStandIn server;
    private ApiHarness harness;

    /** Records what an action's listener heard. */
    static class Heard extends Action.ActionListener<Object> {
        /**
         * volatile so that the test thread, polling done(), sees values written by the callback.
         */
        volatile Response response;
        volatile FuseError error;

        Heard() {
            // No reference object is passed, and neither callback uses ref.
            super(null);
        }

        @Override
        public void onActionRequestCompleted(Object ref, Response response) {
            this.response = response;
        }

        @Override
        public void onActionRequestFailed(Object ref, FuseError error) {
            this.error = error;
        }

        /**
         * True once either outcome has arrived; waitFor polls this.
         */
        boolean done() {
            return response != null || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, stopped in tearDown, so received actions never carry over
        // from one test to the next.
        server = ApiServerStandIn.start();
        harness = new ApiHarness(RuntimeEnvironment.getApplication(), server, "app-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSessionBringsSessionConfigAndZones() throws Exception {
        // Set from inside the listener callback and read after the wait, so an atomic flag is
        // used.
        final AtomicBoolean configReceived = new AtomicBoolean();
        FuseSDKListenerWrapper listener = new FuseSDKListenerWrapper();
        listener.setListener(new FuseSDKListenerStub() {
            @Override
            public void gameConfigurationReceived() {
                configReceived.set(true);
            }
        });
        GameConfigManager gameConfig = new GameConfigManager();
        AdZoneCollection zones = new AdZoneCollection();
        // The handlers are registered before startSession so they can act on its reply.
        harness.handlers.addHandlers(new ResponseHandler[] {new GameConfigHandler(gameConfig, listener),
                new AdZoneHandler(zones), new RTATimingReporter(harness.api)});
        final Heard heard = new Heard();

        harness.api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, null, null, null, 1.5, false, "", "com.game", "android-1", heard);
        // Waits for the timing report as well as the listener, since the report goes out as a
        // separate action after the reply.
        waitFor(() -> heard.done() && !server.received(ActionType.REGISTER_RESPONSE_TIME).isEmpty());

        // The session id given to the listener must be the one session the server created.
        assertEquals(server.sessions(), Collections.singletonList(heard.response.sessionID));
        assertTrue(configReceived.get());
        assertEquals("hard", gameConfig.getValue("difficulty"));
        assertEquals("Welcome back", gameConfig.getValue("motd"));
        // The REWARDED zone and its id come from the session reply through AdZoneHandler.
        assertEquals(2, zones.get("REWARDED").id);
        // RTATimingReporter reports the session start's timing by default.
        assertEquals(ActionType.SESSION_START.value(),
                server.received(ActionType.REGISTER_RESPONSE_TIME).get(0).getInt("a"));
    }

    @Test
    public void actionSwitchedOffByTheServerIsNoLongerSent() throws Exception {
        // ActionBlockHandler is given the API so it can stop the switched-off type from being
        // sent.
        harness.handlers.addHandlers(new ResponseHandler[] {new ActionBlockHandler(harness.api)});
        // The switch-off arrives with a reply, so the first event still goes out; the count of one
        // below depends on that.
        server.switchOff(ActionType.ANALYTICS);
        final Heard first = new Heard();
        harness.api.registerEvent("before", first);
        waitFor(first::done);

        // Sent after the block is in force, with no listener; the custom event that follows is the
        // one waited on, so the queue has been sent by then.
        harness.api.registerEvent("after", null);
        final Heard other = new Heard();
        harness.api.registerCustomEvent(1, 2, other);
        waitFor(other::done);

        // Only the first analytics event reached the server, while the custom event, a different
        // type, still did.
        assertEquals(1, server.received(ActionType.ANALYTICS).size());
        assertEquals(1, server.received(ActionType.REGISTER_CUSTOM_EVENT).size());
    }

    @Test
    public void dnsEntryRepointsTheEndpoint() throws Exception {
        ApiServerStandIn other = ApiServerStandIn.start();
        try {
            // DNSHandler gets the request builder so it can change where later requests go.
            harness.handlers.addHandlers(new ResponseHandler[] {new DNSHandler(harness.requestBuilder)});
            // The entry comes with the first reply, so only the second event should reach the
            // other server.
            server.setDnsEntry(Endpoint.API.name, other.hostAndPort());
            final Heard first = new Heard();
            harness.api.registerEvent("first", first);
            waitFor(first::done);
            final Heard second = new Heard();
            harness.api.registerEvent("second", second);
            waitFor(second::done);

            assertEquals(1, server.received(ActionType.ANALYTICS).size());
            assertEquals("second", other.received(ActionType.ANALYTICS).get(0).getString("event"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void refusedOrUnreadableReplyReachesTheListenerAsFailure() throws Exception {
        server.refuseAppId("unknown-app");
        final Heard refused = new Heard();
        // A separate harness using the refused app id against the same server.
        new ApiHarness(RuntimeEnvironment.getApplication(), server, "unknown-app").api.endSession(refused);
        waitFor(refused::done);
        assertEquals(FuseError.SERVER_ERROR, refused.error);

        // From here the server answers with a body that is not XML, which must also reach the
        // listener as SERVER_ERROR.
        server.answerNonXml();
        final Heard unreadable = new Heard();
        harness.api.updateServerUTCTime(unreadable);
        waitFor(unreadable::done);
        assertEquals(FuseError.SERVER_ERROR, unreadable.error);
    }

    @Test
    public void eachCallReachesTheServerWithItsKeysInOneBatch() throws Exception {
        // Every call is queued with no wait in between, so all of them are expected to go out in
        // one request, in call order.
        API a = harness.api;
        a.acceptFriend("acc", 5, "fuse", null);
        // The 1500 ms duration is sent as 1.5 seconds, checked at the end.
        a.adClicked(1, 2, 1500, 3, 4, 9, null);
        a.adClosed(1, 2, 1500, 9, null);
        a.adCompleted(1, 2, 1500, 9, null);
        a.adDisplayFailed(1, 2, 0, "1,2", 3, 4, 5, 9, null);
        a.adDisplayed(1, 2, 3, 4, 5, 0, "1,2", 3, 4, 9, null);
        a.adSkipped(1, 2, 1500, 9, null);
        a.adapterLoadFail(1, 2, 0, "1,2", 3, 4, 5, null);
        a.adapterLoadRequested(1, 2, 1500, null);
        a.adapterLoadSuccess(1, 2, 0, "1,2", 3, 4, null);
        a.adapterNotReadyToLoad(1, 2, 1500, null);
        a.addFriend("acc", 5, "fuse", null);
        a.checkAdFail(2, "1,2", 3, 4, 5, null);
        a.checkAdSuccess(2, "1,2", 3, 4, null);
        a.contentExpired(1, "serve", 9, 60, null);
        a.endSession(null);
        a.getAds("Default", "1", 1, "UTC", "0", 800, 480, 0, 800, 1.5, true, null);
        a.getGameData(1, "acc", 5, false, "key", "a,b", null);
        a.getUpdatedFriendsList("acc", 5, null);
        a.migrateFriends("acc", 5, "fuse", null);
        a.offerAccepted(1, 2, 3, 4, 1500, 9, null);
        a.offerRejected(1, 2, 3, 4, 1500, 9, null);
        a.offerViewed(1, 2, 3, 4, 1500, 9, null);
        a.registerCustomEvent(1, 2, null);
        // The overload with a string value sends the same type and keys as the one with an int.
        a.registerCustomEvent(1, "two", null);
        a.registerEvent("e", null);
        a.registerEvent("e1", "e2", "e3", "e4", "v", null);
        a.registerEvent("e1", "e2", "e3", new JSONObject().put("k", 1), null);
        a.registerInAppPurchase("content", "order", "payload", "0", 9, "token", 0.99f, "USD", 1, null);
        a.registerLoginID("acc", 5, "alias", 1, "token", null);
        a.registerParentalConsent(true, null);
        a.registerPushNotificationToken("token", null);
        a.registerResource(1, 2, null);
        a.registerUserAge(30, null);
        // A birthday goes out as AGE_UPDATE, with a birthdate key instead of age.
        a.registerUserBirthday("1990-01-01", null);
        a.registerUserGender(1, null);
        a.registerUserOptOut(true, null);
        a.registerVastDelete("serve", 1f, 2f, 3f, 9, 8, 7, true, 1, null);
        a.registerVastStatus(1, "9", 2, 3f, 0, 200, "host", "/path", "camp", "serve", null);
        a.registerVirtualGoodsPurchase(1, 2, 3, null);
        a.rejectFriend("acc", 5, "fuse", null);
        a.removeFriend("acc", 5, "fuse", null);
        a.reportCrashInformation("name", "info", "stack", 9, "logs", null);
        a.reportFuseNotificationClicked(1, null);
        a.reportFuseNotificationViewed(1, 1, null);
        a.reportPushNotificationClicked("note", "token", null);
        a.reportResponseTime(1, 2, 0.5f, null);
        a.requestAdBodies(1, "UTC", "0", 800, 480, 0, 800, true, null);
        a.resumeSession(true, 1.0, 2.0, 3f, "-1", null);
        a.rewardAccepted(1, 2, 1500, 9, null);
        a.rewardDeclined(1, 2, 1500, 9, null);
        a.rewardEarned(1, 2, 1500, "acc", 3, 4, 9, null);
        a.sendGameData(1, "acc", 5, false, "key", null, null);
        a.sendPushNotificationToAllFriends("acc", 5, "hi", null);
        a.sendPushNotificationToFriend("acc", 5, "fuse", "hi", null);
        a.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, 1.0, 2.0, 3.0, 1.5, false, "carrier", "com.game", "android-1", null);
        a.suspendSession(null);
        a.updateServerUTCTime(null);
        a.vastError(1, 2, 9, null);
        a.vastProgress(1, 2, 9, null);
        a.vastReplay(1, 9, null);
        a.vastSkip(1, 9, null);
        // Each entry is the action type's name followed by its keys, and the entries match the
        // calls above index by index.
        String[] expected = {
                "ACCEPT_FRIEND account_id type fuse_id",
                "NETWORK_AD_CLICK ad_network zone_id seconds asset_id campaign_id timestamp",
                "NETWORK_AD_CLOSE ad_network zone_id seconds timestamp",
                "NETWORK_AD_COMPLETE ad_network zone_id seconds timestamp",
                "NETWORK_AD_VIEW_FAILED ad_network zone_id waterfall_position waterfall t_action t_session error timestamp",
                "NETWORK_AD_VIEW ad_network zone_id offer_id asset_id campaign_id waterfall_position waterfall t_action t_session timestamp",
                "NETWORK_VIDEO_SKIP ad_network zone_id seconds timestamp",
                "NETWORK_PROVIDER_FAILED ad_network zone_id waterfall_position waterfall t_action t_session error",
                "NETWORK_AD_REQUEST ad_network zone_id seconds",
                "NETWORK_PROVIDER_LOADED ad_network zone_id waterfall_position waterfall t_action t_session",
                "NETWORK_NOT_READY ad_network zone_id seconds",
                "ADD_FRIEND account_id type fuse_id",
                "NETWORK_CHECKAD_FAIL zone_id waterfall t_action t_session error",
                "NETWORK_CHECKAD_SUCCESS zone_id waterfall t_action t_session",
                "CONTENT_EXPIRED ad_network serve_id expiration_timestamp ttl_s",
                "SESSION_END",
                "GET_AD zone_name need o tz tzo h w t b scale wifi",
                "GET_GAME_DATA reqID account_id type friend fuse_object_key fuse_object_keys",
                "GET_FRIENDS_LIST account_id type",
                "MIGRATE_FRIENDS account_id type fuse_id",
                "OFFER_CLICK ad_network ad_zone_id offer_id content_id seconds timestamp",
                "OFFER_CANCEL ad_network ad_zone_id offer_id content_id seconds timestamp",
                "OFFER_VIEW ad_network ad_zone_id offer_id content_id seconds timestamp",
                "REGISTER_CUSTOM_EVENT event_id event_val",
                "REGISTER_CUSTOM_EVENT event_id event_val",
                "ANALYTICS event",
                "ANALYTICS e1 e2 e3 e4 v",
                "ANALYTICS e1 e2 e3 dictionary",
                "INAPP_PURCHASE content_id order_id developer_payload purchase_state purchase_time purchase_token price currency purchased_on_play",
                "REGISTER_ID account_id type account_alias gender access_token",
                "REGISTER_PARENTAL_CONSENT consent",
                "TOKEN_RECEIVED token",
                "REGISTER_RESOURCE type value",
                "AGE_UPDATE age",
                "AGE_UPDATE birthdate",
                "GENDER_UPDATE gender",
                "USER_OPT_OUT opt_out",
                "VAST_DELETE serve_id current_cache_size current_cache_limit file_size timestamp download_timestamp last_updated_timestamp video_displayed reason",
                "VAST_STATUS ad_network download_timestamp download_duration file_size error http_status_code video_host_name video_path campaign_id serve_id",
                "REGISTER_VIRTUAL_GOODS_PURCHASE vg_id amount currency_id",
                "REJECT_FRIEND account_id type fuse_id",
                "REMOVE_FRIEND account_id type fuse_id",
                "GAME_CRASH crash_name crash_info stack timestamp logs",
                "NOTIFICATION_CLICK message_id",
                "NOTIFICATION_VIEW message_id shown_on_play",
                "PUSH_NOTIFICATION_VIEW notification_id token",
                "REGISTER_RESPONSE_TIME a t st",
                "REQUEST_AD_BODY o tz tzo h w t b wifi",
                "RESUME_SESSION wifi lat lon ha need",
                "REWARDED_OFFER_ACCEPTED ad_network zone_id seconds timestamp",
                "REWARDED_OFFER_DECLINED ad_network zone_id seconds timestamp",
                "REWARDED_VIDEO_COMPLETED ad_network zone_id seconds account_id item_id amount timestamp",
                "SET_GAME_DATA reqID account_id type friend fuse_object_key data_payload",
                "SEND_PUSH_LIST account_id type message",
                "SEND_PUSH_USER account_id type fuse_id message",
                "SESSION_START name model sysver machine country language o tz tzo h w t b wifi jb e lat lon ha scale opt_out carrier bundle android_id",
                "SUSPEND_SESSION",
                "FETCH_SERVER_UTC_TIME",
                "REGISTER_VAST_ERROR provider error timestamp",
                "REGISTER_VAST_PROGRESS provider progress timestamp",
                "REGISTER_VAST_REPLAY provider timestamp",
                "REGISTER_VAST_SKIP provider timestamp"};

        // Waits only for the first request; the next assertion demands that there be exactly one.
        waitFor(() -> !server.requests().isEmpty());

        assertEquals(1, server.requests().size());
        JSONArray actions = server.requests().get(0).getJSONArray("actions");
        assertEquals(expected.length, actions.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject action = actions.getJSONObject(i);
            // Rebuilds the same string form from each action: the type name looked up from its
            // action code, then every other key in the order the JSON object iterates them.
            StringBuilder seen = new StringBuilder(ActionType.fromValue(action.getInt("action")).name());
            for (Iterator<String> keys = action.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("action")) {
                    seen.append(' ').append(key);
                }
            }
            // This relies on the keys iterating in the order the action was built, so adding or
            // reordering a key changes the expected string.
            assertEquals(expected[i], seen.toString());
        }
        // Index 1 is adClicked, whose 1500 ms became 1.5 seconds.
        assertEquals(1.5, actions.getJSONObject(1).getDouble("seconds"), 0);
        // Index 27 is the registerEvent that takes a JSONObject, sent nested under dictionary.
        assertEquals(1, actions.getJSONObject(27).getJSONObject("dictionary").getInt("k"));
        // Index 52 is sendGameData with null data, sent as a JSON null instead of being left out.
        assertTrue(actions.getJSONObject(52).isNull("data_payload"));
    }
}
