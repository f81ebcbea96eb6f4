package com.peltabex.mediation.ads.adapters;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.peltabex.mediation.ActivityMonitor;
import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListenerWrapper;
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
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ApiHarness;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.handlers.AdAdapterHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.api.handlers.VastTagHandler;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.listener.FuseSDKListenerStub;
import com.peltabex.mediation.location.LocationService;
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
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VAST video ads through AdManager and the VAST cache, built as FuseCore builds them, against the
 * API server stand-in: the session's reply carries the VAST tags of the data file.
 */
@RunWith(RobolectricTestRunner.class)
public class FuseVastAdAdapterTest {
    private ApiServerStandIn server;
    private Activity game;
    private AdManager adManager;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        final ApiHarness harness = new ApiHarness(game, server, "app-1");
        final API api = harness.api;
        FuseSDKListenerWrapper listener = new FuseSDKListenerWrapper();
        listener.setListener(new FuseSDKListenerStub() {
            @Override
            public void adAvailabilityResponse(boolean available, String zone, int error) {
                heard.add("available " + zone + " " + available);
            }

            @Override
            public void adWillClose() {
                heard.add("willClose");
            }
        });
        // As FuseCore.java builds the ad parts and the VAST cache; the cache is one per process.
        Field instance = VastCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityProvider activityProvider = new ActivityProvider(game);
        DeviceInfo deviceInfo = new DeviceInfo(game, new PersistentStorage(game), activityProvider);
        OrientationProvider orientationProvider = new OrientationProvider(game);
        TimezoneInfo timezoneInfo = new TimezoneInfo();
        AdZoneCollection zones = new AdZoneCollection();
        AdAdapterCollection adapters = new AdAdapterCollection(
                new AdAdapterFactory(activityProvider, new InAppBillingConnection(), deviceInfo));
        AdBodyRequestManager bodies = new AdBodyRequestManager(api, new Handler(Looper.getMainLooper()),
                orientationProvider, deviceInfo, timezoneInfo);
        ActivityMonitor monitor = new ActivityMonitor(game, activityProvider, api, deviceInfo,
                new LocationService(), adapters, bodies);
        AdLoader loader = new AdLoader(adapters, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        MRaidInterstitialFactory mraidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        AdDisplayHandler display = new AdDisplayHandler(game, adapters,
                new AdDisplayRequest.Factory(new PrerollFactory(mraidFactory, dialogFactory),
                        new PostRollFactory(mraidFactory, dialogFactory)), new TimestampProvider());
        adManager = new AdManager(zones, adapters, loader, display, deviceInfo, orientationProvider, timezoneInfo,
                listener, api, bodies, monitor);
        VastCacheManager vast = VastCacheManager.createInstance(game, new VastCacheManager.Listener() {
            @Override
            public void onFileDeleted(String serveId, float usage, float limit, float size, long deleted,
                                      long downloaded, long updated, boolean viewed, int reason) {
                api.registerVastDelete(serveId, usage / 1000000.0f, limit / 1000000.0f, size / 1000000.0f,
                        deleted, downloaded, updated, viewed, reason, null);
            }

            @Override
            public void onStatusUpdate(int providerId, Long downloaded, long duration, float size, int error,
                                       int status, String host, String path, Integer campaignId, String serveId) {
                api.registerVastStatus(providerId, downloaded != null ? downloaded.toString() : "", duration,
                        size / 1000000.0f, error, status, host, path, campaignId != null ? campaignId.toString() : "",
                        serveId != null ? serveId : "", null);
            }

            @Override
            public void onVastContentExpired(int providerId, String serveId, long expiryTime, long ttl) {
                api.contentExpired(providerId, serveId, expiryTime / 1000L, (int) (ttl / 1000L), null);
            }
        });
        vast.initialize();
        harness.handlers.addHandlers(new ResponseHandler[] {new AdAdapterHandler(adapters, loader, vast),
                new AdZoneHandler(zones), new VastTagHandler(activityProvider, vast)});
        api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800,
                true, false, false, null, null, null, 1.5, false, "", "com.game", "android-1", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The last VAST status report about this provider, once there is one. */
    private JSONObject vastStatus(int providerId) throws InterruptedException {
        waitFor(() -> lastOf(ActionType.VAST_STATUS, providerId) != null);
        return lastOf(ActionType.VAST_STATUS, providerId);
    }

    private JSONObject lastOf(ActionType type, int providerId) {
        JSONObject last = null;
        for (JSONObject action : server.received(type)) {
            last = action.optInt("ad_network", action.optInt("provider")) == providerId ? action : last;
        }
        return last;
    }

    @Test
    public void inlineAndWrappedTagsAreCachedAndTheCachedVideoPlaysToTheEnd() throws Exception {
        JSONObject downloaded = vastStatus(50);
        assertEquals(0, downloaded.getInt("error"));
        assertEquals("/vast/ad.mp4", downloaded.getString("video_path"));
        adManager.preloadAd("VastWrapped");
        adManager.preloadAd("Vast");
        waitFor(() -> heard.containsAll(Arrays.asList("available vastwrapped true", "available vast true")));

        adManager.showAd("Vast", null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity container = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        intent = shadowOf(container).getNextStartedActivity();
        assertEquals(FuseVastActivity.class.getName(), intent.getComponent().getClassName());
        FuseVastActivity player = Robolectric.buildActivity(FuseVastActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowVideoView playback = shadowOf(video);
        assertTrue(playback.getVideoURIString(), playback.getVideoURIString().endsWith("/fuseCache/1791ad.mp4"));

        // The platform's player: prepared, played to three quarters, then to the end.
        playback.setDuration(2000);
        playback.getOnPreparedListener().onPrepared(null);
        video.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        playback.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        waitFor(() -> heard.contains("willClose"));

        waitFor(() -> lastOf(ActionType.NETWORK_AD_COMPLETE, 50) != null && lastOf(ActionType.REGISTER_VAST_PROGRESS, 50) != null
                && server.fetched().containsAll(Arrays.asList(
                "/vast/impression", "/vast/firstQuartile", "/vast/midpoint", "/vast/thirdQuartile", "/vast/complete")));
    }

    @Test
    public void aTagWhoseMediaIsMissingReportsItsVastErrorAndTheZoneStaysUnavailable() throws Exception {
        JSONObject status = vastStatus(52);
        assertEquals(401, status.getInt("error"));
        assertEquals(404, status.getInt("http_status_code"));
        adManager.preloadAd("VastMissingMedia");
        waitFor(() -> heard.contains("available vastmissingmedia false"));
    }

    @Test
    public void contentPastItsExpiryIsRemovedAndReported() throws Exception {
        vastStatus(50);
        adManager.preloadAd("VastShortLived");
        waitFor(() -> heard.contains("available vastshortlived true"));
        Thread.sleep(4000);
        adManager.preloadAd("VastShortLived");
        waitFor(() -> heard.contains("available vastshortlived false"));
        assertEquals("s53", lastOf(ActionType.CONTENT_EXPIRED, 53).getString("serve_id"));
    }

    private int count(ActionType type, int providerId) {
        int count = 0;
        for (JSONObject action : server.received(type)) {
            count += action.optInt("ad_network") == providerId ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aFailedDownloadIsTriedAgainWithTheNextAdBodyAndAFailedTagFetchIsReportedOnce() throws Exception {
        assertEquals(402, vastStatus(55).getInt("error"));
        adManager.preloadAd("VastSlowDownload");
        waitFor(() -> heard.contains("available vastslowdownload false") && count(ActionType.VAST_STATUS, 55) == 2);
        assertEquals(402, vastStatus(55).getInt("error"));
        assertEquals(100, vastStatus(54).getInt("error"));
        assertEquals(1, count(ActionType.VAST_STATUS, 54));
    }
}
