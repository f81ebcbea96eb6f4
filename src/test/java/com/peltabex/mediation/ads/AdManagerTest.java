package com.peltabex.mediation.ads;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.GameTestBase;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.mraid.MRAIDView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

/** The ad jobs through FuseSDK, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends GameTestBase {
    @Before
    public void startSession() throws Exception {
        start("app-1");
    }

    @Test
    public void richMediaAdPreloadsShowsAndCloses() throws Exception {
        preload("RichMedia");
        assertTrue(FuseSDK.isAdAvailable("RichMedia"));
        // Provider 401's load and zone 41's successful check are both reported during preload.
        received(ActionType.NETWORK_PROVIDER_LOADED, "ad_network", 401);
        received(ActionType.NETWORK_CHECKAD_SUCCESS, "zone_id", 41);

        HashMap<String, String> options = new HashMap<>();
        // With this option, the click URL is handed to the game through handleAdClickWithUrl.
        options.put("FuseSDKOption_HandleAdURLs", "true");
        show("RichMedia", options);
        MRAIDView view = MRAIDView.getCurrentView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Rich media ad"));
        WebViewClient creative = shadowOf(view).getWebViewClient();
        // No page really loads, so onPageFinished is called by hand. Only after that is the ad's
        // dialog showing and adDidShow heard.
        creative.onPageFinished(view, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("adDidShow 401", heard("adDidShow", 1));

        // The open URL carries its target URL-encoded, and the game receives it decoded.
        creative.shouldOverrideUrlLoading(view, "mraid://open?url=http%3A%2F%2Fads.example%2Foffer");
        creative.shouldOverrideUrlLoading(view, "mraid://close");
        // Idling runs the work the close posted to the main thread, after which no MRAIDView is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        String click = heard("handleAdClickWithUrl", 1);
        assertEquals("handleAdClickWithUrl http://ads.example/offer", click);
        // The click must be heard before adWillClose.
        assertTrue(heard.toString(), heard.indexOf(click) < heard.indexOf(heard("adWillClose", 1)));
        assertNull(MRAIDView.getCurrentView());

        // The view, click and close are each reported with provider 401 and zone 41.
        assertEquals(41, received(ActionType.NETWORK_AD_VIEW, "ad_network", 401).getInt("zone_id"));
        received(ActionType.NETWORK_AD_CLICK, "zone_id", 41);
        received(ActionType.NETWORK_AD_CLOSE, "ad_network", 401);
        // The consumed ad body is asked for again and the zone reloads after the close.
        waitFor(() -> server.received(ActionType.GET_AD).size() == 2 && FuseSDK.isAdAvailable("RichMedia"));
    }

    @Test
    public void decliningTheRewardedPrerollShowsNoAd() throws Exception {
        preload("RewardedRichMedia");
        show("RewardedRichMedia", null);
        AlertDialog preroll = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch an ad for 50 coins?", shadowOf(preroll).getMessage().toString());
        // The negative button declines the offer.
        preroll.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        heard("adDeclined", 1);
        assertNull(MRAIDView.getCurrentView());
        received(ActionType.REWARDED_OFFER_DECLINED, "zone_id", 42);
        // No ad view was reported, so declining stops the ad before it is displayed.
        assertTrue(server.received(ActionType.NETWORK_AD_VIEW).isEmpty());
    }

    @Test
    public void rewardedPrerollDismissedWithoutAnAnswerShowsNoAd() throws Exception {
        preload("RewardedRichMedia");
        show("RewardedRichMedia", null);
        // Dismissing the dialog without pressing a button counts as declining.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        heard("adDeclined", 1);
        assertNull(MRAIDView.getCurrentView());
    }

    @Test
    public void acceptedRewardedAdShownForItsTimerGivesTheRewardAfterThePostroll() throws Exception {
        MRAIDView view = acceptRewardedPrerollAndShowTheAd();
        // Provider 402's reward timer is one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://close");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog postroll = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You earned 50 coins!", shadowOf(postroll).getMessage().toString());
        // Closing does not pay the reward; payment waits for the post-roll button.
        assertTrue(heard.stream().noneMatch(line -> line.startsWith("rewardedAdComplete")));
        postroll.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("rewardedAdComplete 50", heard("rewardedAdComplete", 1));
        // The server is told the same amount of 50.
        assertEquals(50, received(ActionType.REWARDED_VIDEO_COMPLETED, "zone_id", 42).getInt("amount"));
    }

    @Test
    public void rewardedAdClosedBeforeItsTimerEarnsNothing() throws Exception {
        MRAIDView view = acceptRewardedPrerollAndShowTheAd();
        // This close happens with no looper time passed, so the one-second timer has not run.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://close");
        heard("adWillClose", 1);
        received(ActionType.NETWORK_AD_CLOSE, "ad_network", 402);
        assertTrue(heard.stream().noneMatch(line -> line.startsWith("rewardedAdComplete")));
        assertTrue(server.received(ActionType.REWARDED_VIDEO_COMPLETED).isEmpty());
    }

    private MRAIDView acceptRewardedPrerollAndShowTheAd() throws Exception {
        preload("RewardedRichMedia");
        show("RewardedRichMedia", null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button accepts, idling lets the ad view be created.
        shadowOf(Looper.getMainLooper()).idle();
        MRAIDView view = MRAIDView.getCurrentView();
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        heard("adDidShow 402", 1);
        return view;
    }

    @Test
    public void zoneWithOnlyAnUnknownProviderFailsToDisplay() throws Exception {
        // This does not use preload, because that helper waits for a true response.
        FuseSDK.preloadAd("UnknownProvider");
        heard("adAvailabilityResponse false unknownprovider", 1);
        assertFalse(FuseSDK.isAdAvailable("UnknownProvider"));
        received(ActionType.NETWORK_PROVIDER_FAILED, "ad_network", 403);
        received(ActionType.NETWORK_CHECKAD_FAIL, "zone_id", 43);

        FuseSDK.showAd("UnknownProvider", null);
        heard("adFailedToDisplay", 1);
        // No container activity is started for a zone without an ad.
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        // The error code is compared as text with the action's field.
        received(ActionType.NETWORK_AD_VIEW_FAILED, "error", AdDisplayError.ZoneNotLoaded.value);
    }

    @Test
    public void expiredAdBodyIsReportedAndNoLongerAvailable() throws Exception {
        // ttl_s gives the served body a 0.2-second lifetime. Its expiry is reported with the serve
        // id from this reply.
        server.setReply(ActionType.GET_AD, "<ads><ad t=\"401\" serve_id=\"serve-9\" ttl_s=\"0.2\"><script>ad</script></ad></ads>");
        preload("RichMedia");
        assertEquals("serve-9", received(ActionType.CONTENT_EXPIRED, "ad_network", 401).getString("serve_id"));
        // This is read after the expiry report has arrived, by which point the zone is no longer
        // available.
        assertFalse(FuseSDK.isAdAvailable("RichMedia"));
    }
}
