/*
 * Drives push registration and the reporting of opened pushes against ApiServerStandIn, with
 * GoogleServicesHost acting as Google services. The first test goes only through FuseSDK's public
 * calls. The second wires PushNotificationManager by hand through ApiHarness so a push is opened
 * before any session exists, then starts the session through the API. setUp gives each test a
 * fresh server and activity, and tearDown stops the server.
 */
package com.peltabex.mediation.push;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ApiHarness;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.PersistentStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    private ApiServerStandIn server;
    private Activity game;
    /**
     * A copy-on-write list, so the test can read the tokens while a listener callback appends to
     * it without any locking.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final FuseSDKListenerStub listener = new FuseSDKListenerStub() {
        @Override
        public void didReceiveGCMRegistrationToken(String token) {
            tokens.add(token);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the server to receive an action of this type whose key holds value. */
    private JSONObject received(ActionType type, String key, String value) throws Exception {
        // If no matching action arrives, waitFor's assertion fails here, which makes the get() in
        // the next step safe.
        waitFor(() -> server.received(type).stream().anyMatch(a -> value.equals(a.optString(key))));
        // Scans the received actions again and returns the first one whose key equals value.
        return server.received(type).stream().filter(a -> value.equals(a.optString(key))).findFirst().get();
    }

    private Notification postPush(String notificationId) throws Exception {
        // Delivers a RECEIVE broadcast carrying the message text and the notification id, then
        // runs the service it starts.
        GoogleServicesHost.deliver(new Intent(GoogleServicesHost.RECEIVE)
                .putExtra("message", "Your crops are ready").putExtra("notification_id", notificationId));
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the posted notification by its tag, the notification id, with id 0.
        return shadowOf(manager).getNotification(notificationId, 0);
    }

    @Test
    public void registeredGameGetsItsTokenAndOpenedPushIsReported() throws Exception {
        // The host app's part: the meta-data that points the SDK at the server stand-in.
        Bundle metaData = new Bundle();
        metaData.putString("com.peltabex.mediation.apiurl", server.hostAndPort());
        metaData.putBoolean("com.peltabex.mediation.usessl", false);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        FuseSDK.startSession("app-1", game, null, listener);
        waitFor(FuseSDK::isSessionStarted);

        // The sender id 4711 must reach Google services as the sender extra of the app's request.
        FuseSDK.registerForPush(new Intent("com.game.OPEN"), android.R.drawable.sym_def_app_icon, 0, "4711");
        assertEquals("4711", GoogleServicesHost.lastRequest().getStringExtra("sender"));
        // The registration reply must make the token reach both the server, as TOKEN_RECEIVED, and
        // the listener.
        GoogleServicesHost.deliver(new Intent(GoogleServicesHost.REGISTRATION).putExtra("registration_id", "tok-1"));
        received(ActionType.TOKEN_RECEIVED, "token", "tok-1");
        // Takes the newest token the listener received.
        assertEquals("tok-1", tokens.get(tokens.size() - 1));

        Notification posted = postPush("n-7");
        assertEquals("Your crops are ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.sym_def_app_icon, posted.getSmallIcon().getResId());
        // Runs the service that the notification's content intent names, as a tap on the
        // notification would.
        GoogleServicesHost.runService(shadowOf(posted.contentIntent).getSavedIntent());
        // The view report must carry the token registered earlier as well as the notification id.
        assertEquals("tok-1", received(ActionType.PUSH_NOTIFICATION_VIEW, "notification_id", "n-7").getString("token"));
        // Opening the push must also start the app's own open intent, the one given to
        // registerForPush.
        assertEquals("com.game.OPEN", shadowOf(game.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void pushOpenedBeforeTheSessionIsReportedWhenItStarts() throws Exception {
        // As FuseCore wires the manager; the session starts only after the push is opened.
        ApiHarness harness = new ApiHarness(game, server, "app-1");
        PersistentStorage storage = new PersistentStorage(game);
        ActivityProvider provider = new ActivityProvider(game);
        PushNotificationManager push = PushNotificationManager.init(harness.api, storage, provider,
                new DeviceInfo(game, storage, provider), listener);
        push.registerForPush(new Intent("com.game.OPEN"), android.R.drawable.sym_def_app_icon, 0, "4711");
        // The push n-8 is opened here, before any session has started.
        GoogleServicesHost.runService(shadowOf(postPush("n-8").contentIntent).getSavedIntent());

        // A one-element array so the anonymous listener can set a flag that the waitFor lambda
        // reads.
        final boolean[] started = {false};
        harness.api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, null, null, null, 1.5, false, "", "com.game", "android-1",
                new Action.ActionListener<Object>(null) {
                    @Override
                    public void onActionRequestCompleted(Object ref, Response response) {
                        // The pending view report is expected to go out only once onSessionStarted
                        // is called after the session completes.
                        push.onSessionStarted(); // as NewSessionHandler does
                        started[0] = true;
                    }

                    @Override
                    public void onActionRequestFailed(Object ref, FuseError error) {
                    }
                });
        waitFor(() -> started[0]);
        // The view for the push opened earlier must reach the server after the session starts.
        received(ActionType.PUSH_NOTIFICATION_VIEW, "notification_id", "n-8");
    }
}
