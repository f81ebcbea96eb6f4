package com.peltabex.mediation.example;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.listener.FuseSDKListenerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The example: a game's side of the SDK, run under Robolectric against the API server stand-in.
 * It starts a session, reads its configuration, logs in, sends an event and asks the server's time.
 * Run it with: mvn -B -q -o test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame extends FuseSDKListenerStub {
    /**
     * Volatile because timeUpdated sets it while waitFor polls it.
     */
    private volatile Date mServerTime;

    @Test
    public void play() throws Exception {
        ApiServerStandIn server = ApiServerStandIn.start();
        // The host app's part: its meta-data points the SDK at the server stand-in, over http.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The SDK reads these keys from the app's meta-data, so they must be in place before
        // startSession.
        metaData.putString("com.peltabex.mediation.apiurl", server.hostAndPort());
        metaData.putBoolean("com.peltabex.mediation.usessl", false);
        // Stored in the package manager's own package info, which is where the SDK reads meta-data
        // from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FuseSDK.startSession("example-game", activity, null, this);
        waitFor(FuseSDK::isSessionStarted);
        System.out.println("Session started; difficulty: " + FuseSDK.getValue("difficulty"));
        FuseSDK.loginWithEmail("player@example.com", "Player");
        // Login completes asynchronously; the fuse id is only set once the server has answered.
        waitFor(() -> FuseSDK.getLoggedInFuseID() != null);
        FuseSDK.registerEvent("level", "1", "won", null);
        FuseSDK.updateServerTime();
        // The server time arrives only through the timeUpdated callback.
        waitFor(() -> mServerTime != null);
        System.out.println("Server time: " + mServerTime);
        server.stop();
    }

    @Override
    public void accountLoginComplete(int accountType, String accountID) {
        System.out.println("Logged in as " + accountID + ", fuse id " + FuseSDK.getLoggedInFuseID());
    }

    @Override
    public void timeUpdated(Date serverTime) {
        mServerTime = serverTime;
    }
}
