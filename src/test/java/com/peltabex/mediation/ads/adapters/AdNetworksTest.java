package com.peltabex.mediation.ads.adapters;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.peltabex.mediation.ActivityMonitor;
import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListenerWrapper;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdDisplayHandler;
import com.peltabex.mediation.ads.AdDisplayRequest;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.ContainerActivity;
import com.peltabex.mediation.ads.DialogFactory;
import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.PostRollFactory;
import com.peltabex.mediation.ads.PrerollFactory;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.ads.loading.AdZoneLoaderTask;
import com.peltabex.mediation.ads.loading.PrioritizedLoadReasonQueue;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ApiHarness;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.TimestampProvider;
import com.peltabex.mediation.util.TimezoneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each mediated network's adapter, run through its stand-in SDK by AdManager as FuseCore builds it. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    private ApiServerStandIn server;
    private Activity game;
    private AdManager adManager;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ApiHarness harness = new ApiHarness(game, server, "app-1");
        FuseSDKListenerWrapper listener = new FuseSDKListenerWrapper();
        listener.setListener(new FuseSDKListenerStub() {
            @Override
            public void adAvailabilityResponse(boolean available, String zone, int error) {
                heard.add("available " + zone + " " + available);
            }

            @Override
            public void adDidShow(int network, int mediaType) {
                heard.add("didShow " + network);
            }

            @Override
            public void rewardedAdCompleteWithObject(RewardedInfo reward) {
                heard.add("rewarded " + reward.rewardAmount);
            }

            @Override
            public void adWillClose() {
                heard.add("willClose");
            }
        });
        // As FuseCore.java builds the ad parts.
        ActivityProvider activityProvider = new ActivityProvider(game);
        DeviceInfo deviceInfo = new DeviceInfo(game, new PersistentStorage(game), activityProvider);
        OrientationProvider orientationProvider = new OrientationProvider(game);
        TimezoneInfo timezoneInfo = new TimezoneInfo();
        AdZoneCollection zones = new AdZoneCollection();
        AdAdapterCollection adapters = new AdAdapterCollection(
                new AdAdapterFactory(activityProvider, new InAppBillingConnection(), deviceInfo));
        AdBodyRequestManager bodies = new AdBodyRequestManager(harness.api, new Handler(Looper.getMainLooper()),
                orientationProvider, deviceInfo, timezoneInfo);
        AdLoader loader = new AdLoader(adapters, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        MRaidInterstitialFactory mraidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        AdDisplayHandler display = new AdDisplayHandler(game, adapters,
                new AdDisplayRequest.Factory(new PrerollFactory(mraidFactory, dialogFactory),
                        new PostRollFactory(mraidFactory, dialogFactory)), new TimestampProvider());
        adManager = new AdManager(zones, adapters, loader, display, deviceInfo, orientationProvider, timezoneInfo,
                listener, harness.api, bodies, new ActivityMonitor(game, activityProvider, harness.api, deviceInfo,
                new LocationService(), adapters, bodies));
        // AdAdapterHandler's part, without the VAST cache it also takes (these networks use none).
        harness.handlers.addHandlers(new ResponseHandler[] {new AdZoneHandler(zones), new ResponseHandler() {
            @Override
            public boolean handleResponse(Response response) {
                adapters.createAdAdapters(response.adAdapterConfigs);
                adapters.updateAdAdapterParameters(response.adAdapterParameters);
                return true;
            }

            @Override
            public void onPostHandle(Response response) {
            }
        }});
        final boolean[] started = new boolean[1];
        harness.api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, null, null, null, 1.5, false, "", "com.game", "android-1",
                new Action.ActionListener<Object>(null) {
                    @Override
                    public void onActionRequestCompleted(Object ref, Response response) {
                        started[0] = true;
                    }

                    @Override
                    public void onActionRequestFailed(Object ref, FuseError error) {
                    }
                });
        waitFor(() -> started[0]);
    }

    @After
    public void tearDown() {
        AdColony.noFill = false;
        server.stop();
    }

    /** Waits until the server has received a report of this type with this network's id. */
    private void awaitReport(ActionType type, int network) throws InterruptedException {
        waitFor(() -> server.received(type).stream().anyMatch(report -> report.optInt("ad_network") == network));
    }

    @Test
    public void eachNetworkPreloadsShowsAndCloses() throws Exception {
        String[] names = {"AdColony", "AppLovin", "Mopub", "Supersonic", "UnityAds", "Vungle"};
        boolean[] rewarded = {true, false, false, true, false, true};
        for (int i = 0; i < names.length; i++) {
            int network = 801 + i;
            String zone = names[i];
            adManager.preloadAd(zone);
            waitFor(() -> heard.contains("available " + zone.toLowerCase() + " true"));
            assertTrue(zone, adManager.isAdAvailable(zone));
            awaitReport(ActionType.NETWORK_PROVIDER_LOADED, network);

            heard.clear();
            adManager.showAd(zone, null);
            Intent container = shadowOf(game).getNextStartedActivity();
            Robolectric.buildActivity(ContainerActivity.class, container).setup();
            Intent own = shadowOf(game).getNextStartedActivity();
            if (own != null) {
                // AppLovin shows its ads from its own activity.
                Robolectric.buildActivity(ALActivity.class, own).setup();
            }
            waitFor(() -> heard.contains("willClose"));
            List<String> expected = rewarded[i]
                    ? Arrays.asList("didShow " + network, "rewarded " + (81 + i), "willClose")
                    : Arrays.asList("didShow " + network, "willClose");
            assertEquals(zone, expected, heard.subList(0, heard.indexOf("willClose") + 1));
            awaitReport(ActionType.NETWORK_AD_VIEW, network);
            awaitReport(ActionType.NETWORK_AD_CLOSE, network);
        }
    }

    @Test
    public void networkWithoutFillFallsThroughToTheNext() throws Exception {
        AdColony.noFill = true;
        adManager.preloadAd("Waterfall");
        waitFor(() -> heard.contains("available waterfall true"));
        awaitReport(ActionType.NETWORK_PROVIDER_FAILED, 801);
        awaitReport(ActionType.NETWORK_PROVIDER_LOADED, 805);
    }
}
