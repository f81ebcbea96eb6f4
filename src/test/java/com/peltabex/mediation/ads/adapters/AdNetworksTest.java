/*
 * Runs each mediated network's adapter through FuseSDK's preload and show, using SDK classes whose
 * static switches (AdColony.noFill, UnityAds.noFill, VunglePub.adLost) push them into no-fill or
 * lost-ad cases. Each test then checks the game's callbacks and the network actions the server
 * object received, matched by ad_network id. The After method resets the two noFill switches so
 * that a no-fill setting cannot carry into the next test.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.GameTestBase;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.api.ActionType;
import com.unity3d.ads.UnityAds;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Each mediated network's adapter, run through its stand-in SDK, through FuseSDK. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest extends GameTestBase {
    @After
    public void fillAgain() {
        AdColony.noFill = false;
        UnityAds.noFill = false;
    }

    @Test
    public void eachNetworkPreloadsShowsAndCloses() throws Exception {
        start("app-1");
        // names and rewarded are parallel by index, and the ids are derived from it: the network
        // is 801 + i and the reward argument is 81 + i, so UnityAds at index 4 expects network 805
        // and no reward line.
        String[] names = {"AdColony", "AppLovin", "Mopub", "Supersonic", "UnityAds", "Vungle"};
        boolean[] rewarded = {true, false, false, true, false, true};
        for (int i = 0; i < names.length; i++) {
            int network = 801 + i;
            String zone = names[i];
            preload(zone);
            assertTrue(zone, FuseSDK.isAdAvailable(zone));
            received(ActionType.NETWORK_PROVIDER_LOADED, "ad_network", network);

            heard.clear();
            show(zone, null);
            // Only a network that starts an activity of its own leaves an intent here; null means
            // the ad showed without one.
            Intent own = shadowOf(game.get()).getNextStartedActivity();
            if (own != null) {
                // AppLovin shows its ads from its own activity.
                Robolectric.buildActivity(ALActivity.class, own).setup();
            }
            // Blocks until the close callback is heard, so the whole show sequence is in the list
            // before it is filtered.
            heard("adWillClose", 1);
            // Keeps only the show, reward and close lines and drops any other callbacks the game
            // heard.
            List<String> shown = heard.stream().filter(h -> h.matches("adDidShow.*|rewarded.*|adWillClose")).collect(Collectors.toList());
            List<String> expected = rewarded[i]
                    ? Arrays.asList("adDidShow " + network, "rewardedAdComplete " + (81 + i), "adWillClose")
                    : Arrays.asList("adDidShow " + network, "adWillClose");
            // Compares only up to the first adWillClose, so lines heard after the close cannot
            // fail the check; for AdColony the prefix must be adDidShow 801, rewardedAdComplete
            // 81, adWillClose.
            assertEquals(zone, expected, shown.subList(0, shown.indexOf("adWillClose") + 1));
            received(ActionType.NETWORK_AD_VIEW, "ad_network", network);
            received(ActionType.NETWORK_AD_CLOSE, "ad_network", network);
        }
    }

    @Test
    public void networkWithoutFillFallsThroughToTheNext() throws Exception {
        start("app-1");
        AdColony.noFill = true;
        preload("Waterfall");
        // With AdColony set to no fill, the Waterfall zone reports 801 as failed and then loads
        // from 805, the UnityAds id in the mapping above.
        received(ActionType.NETWORK_PROVIDER_FAILED, "ad_network", 801);
        received(ActionType.NETWORK_PROVIDER_LOADED, "ad_network", 805);
    }

    @Test
    public void eachNetworkOfTheWaterfallKeepsItsOwnLoadFailure() throws Exception {
        start("app-1");
        AdColony.noFill = true;
        // Unity Ads makes another placement of the game ready, never the waterfall's own.
        UnityAds.noFill = true;
        // Calls preloadAd directly and waits for the availability callback to report false for the
        // zone, whose name the callback gives in lower case.
        FuseSDK.preloadAd("Waterfall");
        heard("adAvailabilityResponse false waterfall", 1);
        // Each failure keeps its own error code: AdColony's is no fill, while Unity Ads, which
        // never readies this placement, times out.
        assertEquals(AdapterLoadError.PROVIDER_NO_FILL.value, received(ActionType.NETWORK_PROVIDER_FAILED, "ad_network", 801).getInt("error"));
        assertEquals(AdapterLoadError.PROVIDER_TIMED_OUT.value, received(ActionType.NETWORK_PROVIDER_FAILED, "ad_network", 805).getInt("error"));
    }

    @Test
    public void vungleAdLostAtPlayFailsToDisplayAndTheNextCachedAdLoads() throws Exception {
        start("app-1");
        preload("Vungle");
        // Set after preload, so the load succeeds and the ad is only found missing when it plays.
        VunglePub.adLost = true;
        show("Vungle", null);
        heard("adFailedToDisplay", 1);
        FuseSDK.preloadAd("Vungle");
        // The new ad is cached a second later, and its load is reported then, not at the load's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two true availability lines are expected, one from the first preload and one from the
        // reload after the failed display.
        assertEquals(2, heard.stream().filter("adAvailabilityResponse true vungle"::equals).count());
    }
}
