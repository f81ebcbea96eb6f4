package com.peltabex.mediation.ads;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.peltabex.mediation.ActivityMonitor;
import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListenerWrapper;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.VGOfferInfo;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The offer ads through AdManager, built as FuseCore builds it (see AdManagerTest), against the
 * API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferAdTest {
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
            public void IAPOfferAcceptedWithObject(IAPOfferInfo offer) {
                heard.add("iap " + offer.productId + " " + offer.productPrice);
            }

            @Override
            public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer) {
                heard.add("vg " + offer.itemAmount + " " + offer.itemName + " for " + offer.purchasePrice + " "
                        + offer.purchaseCurrency);
            }
        });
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
        MRaidInterstitialFactory mraidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        AdDisplayHandler display = new AdDisplayHandler(game, adapters,
                new AdDisplayRequest.Factory(new PrerollFactory(mraidFactory, dialogFactory),
                        new PostRollFactory(mraidFactory, dialogFactory)), new TimestampProvider());
        adManager = new AdManager(zones, adapters,
                new AdLoader(adapters, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue()), display,
                deviceInfo, orientationProvider, timezoneInfo, listener, harness.api, bodies, monitor);
        harness.handlers.addHandlers(new ResponseHandler[] {new AdZoneHandler(zones), new ResponseHandler() {
            @Override
            public boolean handleResponse(Response response) {
                adapters.createAdAdapters(response.adAdapterConfigs);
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

    /** Preloads and shows the zone's offer, checks its creative is up, and gives the player's answer. */
    private void showAndAnswer(String zone, String creativeText, String answer) throws InterruptedException {
        adManager.preloadAd(zone);
        waitFor(() -> heard.contains("available " + zone.toLowerCase() + " true"));
        adManager.showAd(zone, null);
        Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        MRAIDView view = MRAIDView.getCurrentView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains(creativeText));
        WebViewClient creative = shadowOf(view).getWebViewClient();
        creative.onPageFinished(view, null);
        creative.shouldOverrideUrlLoading(view, "mraid://" + answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject onlyReceived(ActionType type) throws InterruptedException {
        waitFor(() -> !server.received(type).isEmpty());
        assertEquals(1, server.received(type).size());
        return server.received(type).get(0);
    }

    @Test
    public void acceptedIapOfferGivesTheGameItsProductAndPrice() throws Exception {
        showAndAnswer("IAPOffer", "500 gems for $4.99", "accept");

        assertTrue(heard.toString(), heard.contains("iap com.game.gems_500 $4.99"));
        JSONObject viewed = onlyReceived(ActionType.OFFER_VIEW);
        assertEquals(71, viewed.getInt("offer_id"));
        assertEquals(44, viewed.getInt("ad_zone_id"));
        assertEquals(404, viewed.getInt("ad_network"));
        assertEquals(71, onlyReceived(ActionType.OFFER_CLICK).getInt("offer_id"));
        assertTrue(server.received(ActionType.OFFER_CANCEL).isEmpty());
    }

    @Test
    public void rejectedOfferCallsNeitherAndTheOfferCanBeAcceptedNextTime() throws Exception {
        showAndAnswer("VirtualGoodsOffer", "A sword for 300 coins", "reject");
        assertEquals(72, onlyReceived(ActionType.OFFER_CANCEL).getInt("offer_id"));
        assertTrue(server.received(ActionType.OFFER_CLICK).isEmpty());
        assertTrue(heard.toString(), heard.stream().allMatch(h -> h.startsWith("available")));

        heard.clear();
        showAndAnswer("VirtualGoodsOffer", "A sword for 300 coins", "accept");
        assertTrue(heard.toString(), heard.contains("vg 1 Sword for 300 Coins"));
        assertEquals(72, onlyReceived(ActionType.OFFER_CLICK).getInt("offer_id"));
        assertEquals(2, server.received(ActionType.OFFER_VIEW).size());
    }
}
