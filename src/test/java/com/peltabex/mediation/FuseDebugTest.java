/*
 * Opens a session through FuseSDK with a DebugRecorder registered on FuseDebug, then queries the
 * SDK's state through the command dispatcher of the running FuseServer. It also checks which debug
 * events the recorder heard. setUp points the app at a fresh API server and clears
 * VastCacheManager's static instance by reflection, and tearDown unregisters the listener before
 * stopping the server. The test reads zones, providers and the waterfall, preloads that zone,
 * waits for a VAST ad to be cached, asks for its cache status and runs a cache sweep.
 */
package com.peltabex.mediation;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.api.ApiServerStandIn;
import com.peltabex.mediation.caching.CacheManager;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.debug.INativeCommandDispatcher;
import com.peltabex.mediation.debug.fusesdk.FuseServer;
import com.peltabex.mediation.listener.FuseSDKListenerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Unity debugger's calls, through the debug server stand-in, on a session with the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FuseDebugTest {
    private ApiServerStandIn server;

    /** The debugger's listener: one line a debug event. */
    static class DebugRecorder implements AdAdapter.DebugListener, AdManager.DebugListener, VastCacheManager.DebugListener {
        /**
         * SDK threads add lines here while the test thread polls contains, which is why a
         * copy-on-write list is used. The checks only test membership, never position.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onAdapterWillInitialize(AdAdapter adapter) {
            heard.add("init " + adapter.getID());
        }

        @Override
        public void onAdZoneLoaded(AdZone zone, AdLoadResult result) {
            // The later wait expects lower-case "loaded waterfall" although the zone is preloaded
            // as "Waterfall". The match therefore depends on the case of the name AdZone holds.
            heard.add("loaded " + zone.name);
        }

        @Override
        public void onVastStatusReported(String error) {
            heard.add("status " + error);
        }

        @Override
        public void onVastCacheSweepStarted() {
            heard.add("sweepStarted");
        }

        @Override
        public void onVastCacheSweepFinished(String report) {
            // Only the event is recorded; the report text is dropped.
            heard.add("sweepFinished");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ApiServerStandIn.start();
        GameTestBase.pointAppAt(server);
        // The VAST cache is one per process; this run's SDK builds its own.
        Field instance = VastCacheManager.class.getDeclaredField("instance");
        // setAccessible lets the reflective write succeed whatever the field's access modifier.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // The listener is unregistered first so that this test's recorder does not stay in
        // FuseDebug's static state for later tests.
        FuseDebug.setUnityListener(null);
        server.stop();
    }

    @Test
    public void debuggerReadsTheSdksStateAndHearsItsDebugEvents() throws Exception {
        DebugRecorder recorder = new DebugRecorder();
        FuseDebug.setUnityListener(recorder);
        // This is a one-element array because the anonymous listener cannot assign to a local
        // variable; captured locals must be effectively final.
        final boolean[] started = {false};
        // The activity goes through setup, so it is resumed before the session starts.
        FuseSDK.startSession("app-1", Robolectric.buildActivity(Activity.class).setup().get(), null,
                new FuseSDKListenerStub() {
                    @Override
                    public void sessionStartReceived() {
                        started[0] = true;
                    }
                });
        waitFor(() -> started[0]);
        // This is read only after sessionStartReceived, by which time the test expects
        // FuseServer.running to be set.
        INativeCommandDispatcher debugger = FuseServer.running.dispatcher;

        // dispatch returns Object, so each check casts to what that command yields. These are a
        // String array of zone names, a Map keyed by provider id, and an int array of provider ids
        // in waterfall order.
        assertTrue(Arrays.asList((String[]) debugger.dispatch("FuseDebug.getAdZones")).contains("waterfall"));
        assertEquals("AdColony", ((Map<?, ?>) debugger.dispatch("FuseDebug.getProviders")).get(801));
        assertArrayEquals(new int[] {801, 805}, (int[]) debugger.dispatch("FuseDebug.getWaterfall", "Waterfall"));
        // The JSON reply is keyed by the zone name as passed. Its first entry must be rewarded,
        // and its second a video that is not rewarded.
        JSONArray waterfall = new JSONObject((String) debugger.dispatch("FuseDebug.getProvidersInWaterfall", "Waterfall"))
                .getJSONArray("Waterfall");
        assertTrue(waterfall.getJSONObject(0).getBoolean("isRewarded"));
        assertTrue(waterfall.getJSONObject(1).getBoolean("isVideo"));
        assertFalse(waterfall.getJSONObject(1).getBoolean("isRewarded"));

        FuseSDK.preloadAd("Waterfall");
        // Both the zone-load event and provider 801's init event must arrive; the wait does not
        // fix their order.
        waitFor(() -> recorder.heard.contains("loaded waterfall") && recorder.heard.contains("init 801"));

        // Caching finishes after the load, so this polls until key 50 is cached before reading its
        // size and name.
        waitFor(() -> VastCacheManager.getInstance().getCachedAd(50) != null);
        CacheableVastObject cached = VastCacheManager.getInstance().getCachedAd(50);
        // The cache knows a file by its size followed by its name.
        assertEquals("{" + CacheManager.FileState.Cached.id + "}",
                debugger.dispatch("FuseDebug.getVastCacheStatus", cached.fileSize + cached.filename));
        // The sweep finishes asynchronously. Waiting for sweepFinished and then checking
        // sweepStarted shows that both ends were reported.
        debugger.dispatch("FuseDebug.startVastCacheSweep");
        waitFor(() -> recorder.heard.contains("sweepFinished"));
        assertTrue(recorder.heard.contains("sweepStarted"));
    }
}
