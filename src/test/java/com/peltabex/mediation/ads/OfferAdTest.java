package com.peltabex.mediation.ads;

import static com.peltabex.mediation.api.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.peltabex.mediation.GameTestBase;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.mraid.MRAIDView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer ads through FuseSDK, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferAdTest extends GameTestBase {
    @Before
    public void startSession() throws Exception {
        // Runs before every test, so each one starts from its own session for app-1.
        start("app-1");
    }

    /** Preloads and shows the zone's offer, checks its creative is up, and gives the player's answer. */
    private void showAndAnswer(String zone, String creativeText, String answer) throws InterruptedException {
        preload(zone);
        show(zone, null);
        // Read right after show, so this must be the view that show just created; the
        // creative-text check confirms it holds this zone's offer.
        MRAIDView view = MRAIDView.getCurrentView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains(creativeText));
        WebViewClient creative = shadowOf(view).getWebViewClient();
        // The page is reported finished before the answer URL arrives, the same order a real
        // WebView would follow.
        creative.onPageFinished(view, null);
        creative.shouldOverrideUrlLoading(view, "mraid://" + answer);
        // Runs the tasks the answer queued on the main looper, so the game's callbacks have been
        // delivered by the time this helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject onlyReceived(ActionType type) throws InterruptedException {
        // Waits for at least one action of the type and then demands exactly one, so a duplicate
        // report fails the test instead of passing.
        waitFor(() -> !server.received(type).isEmpty());
        assertEquals(1, server.received(type).size());
        return server.received(type).get(0);
    }

    @Test
    public void acceptedIapOfferGivesTheGameItsProductAndPrice() throws Exception {
        showAndAnswer("IAPOffer", "500 gems for $4.99", "accept");

        // The acceptance callback must carry both the product id and the price shown in the
        // creative.
        assertEquals("IAPOfferAccepted com.game.gems_500 $4.99", heard("IAPOfferAccepted", 1));
        JSONObject viewed = onlyReceived(ActionType.OFFER_VIEW);
        assertEquals(71, viewed.getInt("offer_id"));
        assertEquals(44, viewed.getInt("ad_zone_id"));
        assertEquals(404, viewed.getInt("ad_network"));
        assertEquals(71, onlyReceived(ActionType.OFFER_CLICK).getInt("offer_id"));
        // Accepting must not also send a cancel.
        assertTrue(server.received(ActionType.OFFER_CANCEL).isEmpty());
    }

    @Test
    public void rejectedOfferCallsNeitherAndTheOfferCanBeAcceptedNextTime() throws Exception {
        showAndAnswer("VirtualGoodsOffer", "A sword for 300 coins", "reject");
        assertEquals(72, onlyReceived(ActionType.OFFER_CANCEL).getInt("offer_id"));
        assertTrue(server.received(ActionType.OFFER_CLICK).isEmpty());
        // If any acceptance callback slipped through, the whole heard list is printed as the
        // failure message.
        assertTrue(heard.toString(), heard.stream().noneMatch(h -> h.contains("OfferAccepted")));

        // Cleared so the heard check below sees only the second showing's callbacks.
        heard.clear();
        showAndAnswer("VirtualGoodsOffer", "A sword for 300 coins", "accept");
        assertEquals("virtualGoodsOfferAccepted 1 Sword for 300 Coins", heard("virtualGoodsOfferAccepted", 1));
        assertEquals(72, onlyReceived(ActionType.OFFER_CLICK).getInt("offer_id"));
        // The server's records are not cleared, so both showings' views are counted here, one per
        // show.
        assertEquals(2, server.received(ActionType.OFFER_VIEW).size());
    }
}
