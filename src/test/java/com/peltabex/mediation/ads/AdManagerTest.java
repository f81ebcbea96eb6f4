package com.peltabex.mediation.ads;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.peltabex.mediation.ActivityMonitor;
import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListenerWrapper;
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
import com.peltabex.mediation.mraid.MRAIDView;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.TimestampProvider;
import com.peltabex.mediation.util.TimezoneInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad jobs through AdManager, built as FuseCore builds it, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private ApiServerStandIn server;
    private Activity game;
    private AdManager adManager;
    /** What the game's listener heard, in order. */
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
            public void adDidShow(int adType, int callType) {
                heard.add("didShow " + adType);
            }

            @Override
            public void adWillClose() {
                heard.add("willClose");
            }

            @Override
            public void adDeclined() {
                heard.add("declined");
            }

            @Override
            public void adFailedToDisplay() {
                heard.add("failedToDisplay");
            }

            @Override
            public void handleAdClickWithUrl(String url) {
                heard.add("click " + url);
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
        ActivityMonitor monitor = new ActivityMonitor(game, activityProvider, harness.api, deviceInfo,
                new LocationService(), adapters, bodies);
        AdLoader loader = new AdLoader(adapters, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        MRaidInterstitialFactory mraidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        AdDisplayHandler display = new AdDisplayHandler(game, adapters,
                new AdDisplayRequest.Factory(new PrerollFactory(mraidFactory, dialogFactory),
                        new PostRollFactory(mraidFactory, dialogFactory)), new TimestampProvider());
        adManager = new AdManager(zones, adapters, loader, display, deviceInfo, orientationProvider, timezoneInfo,
                listener, harness.api, bodies, monitor);
        // AdAdapterHandler's part; that handler also takes the VAST cache, which does not build yet.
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
        server.stop();
    }

    private JSONObject lastReceived(ActionType type) throws InterruptedException {
        waitFor(() -> !server.received(type).isEmpty());
        List<JSONObject> actions = server.received(type);
        return actions.get(actions.size() - 1);
    }

    /** Shows the zone's ad: the game's activity starts the container, which then runs. */
    private void show(String zone, HashMap<String, String> options) {
        adManager.showAd(zone, options);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ContainerActivity.class, intent).setup();
    }

    @Test
    public void richMediaAdPreloadsShowsAndCloses() throws Exception {
        adManager.preloadAd("RichMedia");
        waitFor(() -> heard.contains("available richmedia true"));
        assertTrue(adManager.isAdAvailable("RichMedia"));
        assertEquals(401, lastReceived(ActionType.NETWORK_PROVIDER_LOADED).getInt("ad_network"));
        assertEquals(41, lastReceived(ActionType.NETWORK_CHECKAD_SUCCESS).getInt("zone_id"));

        HashMap<String, String> options = new HashMap<>();
        options.put("FuseSDKOption_HandleAdURLs", "true");
        show("RichMedia", options);
        MRAIDView view = MRAIDView.getCurrentView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Rich media ad"));
        WebViewClient creative = shadowOf(view).getWebViewClient();
        creative.onPageFinished(view, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("didShow 401", heard.get(heard.size() - 1));

        creative.shouldOverrideUrlLoading(view, "mraid://open?url=http%3A%2F%2Fads.example%2Foffer");
        creative.shouldOverrideUrlLoading(view, "mraid://close");
        shadowOf(Looper.getMainLooper()).idle();
        int closedAt = heard.indexOf("willClose");
        assertEquals(heard.toString(), "click http://ads.example/offer", heard.get(closedAt - 1));
        assertNull(MRAIDView.getCurrentView());

        JSONObject displayed = lastReceived(ActionType.NETWORK_AD_VIEW);
        assertEquals(401, displayed.getInt("ad_network"));
        assertEquals(41, displayed.getInt("zone_id"));
        assertEquals(41, lastReceived(ActionType.NETWORK_AD_CLICK).getInt("zone_id"));
        assertEquals(401, lastReceived(ActionType.NETWORK_AD_CLOSE).getInt("ad_network"));
        // The consumed ad body is asked for again and the zone reloads after the close.
        waitFor(() -> server.received(ActionType.GET_AD).size() == 2 && adManager.isAdAvailable("RichMedia"));
    }

    @Test
    public void decliningTheRewardedPrerollShowsNoAd() throws Exception {
        adManager.preloadAd("RewardedRichMedia");
        waitFor(() -> heard.contains("available rewardedrichmedia true"));

        show("RewardedRichMedia", null);
        AlertDialog preroll = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch an ad for 50 coins?", shadowOf(preroll).getMessage().toString());
        preroll.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("declined", heard.get(heard.size() - 1));
        assertNull(MRAIDView.getCurrentView());
        assertEquals(42, lastReceived(ActionType.REWARDED_OFFER_DECLINED).getInt("zone_id"));
        assertTrue(server.received(ActionType.NETWORK_AD_VIEW).isEmpty());
    }

    @Test
    public void zoneWithOnlyAnUnknownProviderFailsToDisplay() throws Exception {
        adManager.preloadAd("UnknownProvider");
        waitFor(() -> heard.contains("available unknownprovider false"));
        assertFalse(adManager.isAdAvailable("UnknownProvider"));
        assertEquals(403, lastReceived(ActionType.NETWORK_PROVIDER_FAILED).getInt("ad_network"));
        assertEquals(43, lastReceived(ActionType.NETWORK_CHECKAD_FAIL).getInt("zone_id"));

        adManager.showAd("UnknownProvider", null);
        assertEquals("failedToDisplay", heard.get(heard.size() - 1));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(AdDisplayError.ZoneNotLoaded.value,
                lastReceived(ActionType.NETWORK_AD_VIEW_FAILED).getInt("error"));
    }

    @Test
    public void expiredAdBodyIsReportedAndNoLongerAvailable() throws Exception {
        server.setReply(ActionType.GET_AD, "<ads><ad t=\"401\" serve_id=\"serve-9\" ttl_s=\"0.2\"><script>ad</script></ad></ads>");
        adManager.preloadAd("RichMedia");
        waitFor(() -> heard.contains("available richmedia true"));

        JSONObject expired = lastReceived(ActionType.CONTENT_EXPIRED);
        assertEquals(401, expired.getInt("ad_network"));
        assertEquals("serve-9", expired.getString("serve_id"));
        assertFalse(adManager.isAdAvailable("RichMedia"));
    }
}
