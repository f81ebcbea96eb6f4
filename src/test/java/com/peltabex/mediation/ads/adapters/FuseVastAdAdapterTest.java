/*
 * Covers VAST video ads end to end. The session started before each test returns VAST tags, their
 * media is downloaded into the cache, and the tests read the VAST_STATUS actions reported for each
 * provider. One test plays a cached video in FuseVastActivity by driving the VideoView's prepared,
 * seek and completion hooks by hand, then checks the tracking URLs fetched and the completion
 * actions. The other tests cover a missing media file, content past its expiry, and a failed
 * download being retried.
 */
package com.peltabex.mediation.ads.adapters;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.GameTestBase;
import com.peltabex.mediation.api.ActionType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Arrays;

/**
 * VAST video ads through FuseSDK against the API server stand-in: the session's reply carries the
 * VAST tags of the data file, which the VAST cache fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class FuseVastAdAdapterTest extends GameTestBase {
    @Before
    public void startSession() throws Exception {
        start("app-1");
    }

    /** The last VAST status report about this provider, once there is one. */
    private JSONObject vastStatus(int providerId) throws InterruptedException {
        // Blocks until a VAST_STATUS action whose ad_network matches has arrived, then returns it.
        return received(ActionType.VAST_STATUS, "ad_network", providerId);
    }

    private int count(ActionType type, int providerId) {
        // optInt yields 0 for an action that has no ad_network, so such actions never match a
        // nonzero provider id.
        return (int) server.received(type).stream().filter(action -> action.optInt("ad_network") == providerId).count();
    }

    @Test
    public void inlineAndWrappedTagsAreCachedAndTheCachedVideoPlaysToTheEnd() throws Exception {
        // Waiting for provider 50's status first means its media has been downloaded before the
        // zones are preloaded.
        JSONObject downloaded = vastStatus(50);
        assertEquals(0, downloaded.getInt("error"));
        assertEquals("/vast/ad.mp4", downloaded.getString("video_path"));
        preload("VastWrapped");
        preload("Vast");

        // show returns the activity whose next started intent must be the VAST player.
        Intent intent = shadowOf(show("Vast", null)).getNextStartedActivity();
        assertEquals(FuseVastActivity.class.getName(), intent.getComponent().getClassName());
        FuseVastActivity player = Robolectric.buildActivity(FuseVastActivity.class, intent).setup().get();
        // The VideoView is taken as the first child of the content view's first child, so any
        // change to FuseVastActivity's layout breaks this lookup.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowVideoView playback = shadowOf(video);
        // The player must be using the cached copy under fuseCache rather than the remote URL.
        assertTrue(playback.getVideoURIString(), playback.getVideoURIString().endsWith("/fuseCache/1791ad.mp4"));

        // The platform's player: prepared, played to three quarters, then to the end.
        playback.setDuration(2000);
        playback.getOnPreparedListener().onPrepared(null);
        // With a 2000 ms duration, seeking to 1500 puts playback at 75 percent, the third
        // quartile, and idling 300 ms lets the queued progress checks run before completion.
        video.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        playback.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        heard("adWillClose", 1);

        received(ActionType.NETWORK_AD_COMPLETE, "ad_network", 50);
        received(ActionType.REGISTER_VAST_PROGRESS, "provider", 50);
        // Tracking URLs are fetched in the background, so the test polls until the impression and
        // every quartile URL have been requested.
        waitFor(() -> server.fetched().containsAll(Arrays.asList(
                "/vast/impression", "/vast/firstQuartile", "/vast/midpoint", "/vast/thirdQuartile", "/vast/complete")));
    }

    @Test
    public void aTagWhoseMediaIsMissingReportsItsVastErrorAndTheZoneStaysUnavailable() throws Exception {
        JSONObject status = vastStatus(52);
        // The report carries both the VAST error code and the 404 HTTP status of the media
        // request.
        assertEquals(401, status.getInt("error"));
        assertEquals(404, status.getInt("http_status_code"));
        FuseSDK.preloadAd("VastMissingMedia");
        heard("adAvailabilityResponse false vastmissingmedia", 1);
    }

    @Test
    public void contentPastItsExpiryIsRemovedAndReported() throws Exception {
        vastStatus(50);
        preload("VastShortLived");
        // Sleeps four real seconds rather than advancing the looper, so the short-lived content is
        // past its expiry before the second preload.
        Thread.sleep(4000);
        FuseSDK.preloadAd("VastShortLived");
        heard("adAvailabilityResponse false vastshortlived", 1);
        // The expiry report is matched by its serve_id.
        received(ActionType.CONTENT_EXPIRED, "serve_id", "s53");
    }

    @Test
    public void aFailedDownloadIsTriedAgainWithTheNextAdBodyAndAFailedTagFetchIsReportedOnce() throws Exception {
        // Provider 55's first download has already failed with 402.
        assertEquals(402, vastStatus(55).getInt("error"));
        FuseSDK.preloadAd("VastSlowDownload");
        // The second preload retries: the zone stays unavailable and provider 55 sends a second
        // status report.
        waitFor(() -> heard.contains("adAvailabilityResponse false vastslowdownload") && count(ActionType.VAST_STATUS, 55) == 2);
        assertEquals(402, vastStatus(55).getInt("error"));
        // Provider 54's failed tag fetch is reported with 100, and only once even after the retry.
        assertEquals(100, vastStatus(54).getInt("error"));
        assertEquals(1, count(ActionType.VAST_STATUS, 54));
    }
}
