package com.peltabex.mediation.push;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    private ApiServerStandIn server;
    private ApiHarness harness;
    private Activity activity;
    private PushNotificationManager push;
    private final List<String> tokens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        harness = new ApiHarness(activity, server, "app-1");
        PersistentStorage storage = new PersistentStorage(activity);
        ActivityProvider provider = new ActivityProvider(activity);
        push = PushNotificationManager.init(harness.api, storage, provider, new DeviceInfo(activity, storage, provider),
                new FuseSDKListenerStub() {
                    @Override
                    public void didReceiveGCMRegistrationToken(String token) {
                        tokens.add(token);
                    }
                });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a session and, on its reply, tells the manager as NewSessionHandler does. */
    private void startSession() throws Exception {
        final boolean[] done = {false};
        harness.api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, null, null, null, 1.5, false, "", "com.game", "android-1",
                new Action.ActionListener<Object>(null) {
                    @Override
                    public void onActionRequestCompleted(Object ref, Response response) {
                        push.onSessionStarted();
                        done[0] = true;
                    }

                    @Override
                    public void onActionRequestFailed(Object ref, FuseError error) {
                    }
                });
        waitFor(() -> done[0]);
    }

    /** Waits for the server to receive an action of this type whose key holds value. */
    private JSONObject received(ActionType type, String key, String value) throws Exception {
        waitFor(() -> server.received(type).stream().anyMatch(a -> value.equals(a.optString(key))));
        return server.received(type).stream().filter(a -> value.equals(a.optString(key))).findFirst().get();
    }

    private Notification postPush(String notificationId) throws Exception {
        GoogleServicesHost.deliver(new Intent(GoogleServicesHost.RECEIVE)
                .putExtra("message", "Your crops are ready").putExtra("notification_id", notificationId));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(notificationId, 0);
    }

    @Test
    public void registeredGameGetsItsTokenAndOpenedPushIsReported() throws Exception {
        startSession();
        push.registerForPush(new Intent("com.game.OPEN"), android.R.drawable.sym_def_app_icon, 0, "4711");
        assertEquals("4711", GoogleServicesHost.nextRequest().getStringExtra("sender"));
        GoogleServicesHost.deliver(new Intent(GoogleServicesHost.REGISTRATION).putExtra("registration_id", "tok-1"));

        received(ActionType.TOKEN_RECEIVED, "token", "tok-1");
        assertEquals("tok-1", tokens.get(tokens.size() - 1));

        Notification posted = postPush("n-7");
        assertEquals("Your crops are ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.sym_def_app_icon, posted.getSmallIcon().getResId());
        GoogleServicesHost.runService(shadowOf(posted.contentIntent).getSavedIntent());

        assertEquals("tok-1", received(ActionType.PUSH_NOTIFICATION_VIEW, "notification_id", "n-7").getString("token"));
        assertEquals("com.game.OPEN", shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void pushOpenedBeforeTheSessionIsReportedWhenItStarts() throws Exception {
        push.registerForPush(new Intent("com.game.OPEN"), android.R.drawable.sym_def_app_icon, 0, "4711");
        GoogleServicesHost.runService(shadowOf(postPush("n-8").contentIntent).getSavedIntent());
        startSession();

        received(ActionType.PUSH_NOTIFICATION_VIEW, "notification_id", "n-8");
    }
}
