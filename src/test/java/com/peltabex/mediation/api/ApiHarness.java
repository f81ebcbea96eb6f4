/*
 * Builds a full API client for tests and points it at ApiServerStandIn over http. It wires an
 * XPath-based ResponseParser with twenty components, a RequestBuilder and an API that uses a
 * Volley queue and a main-looper Handler. The handlers field is the same object given to the
 * RequestBuilder, so handlers a test adds after construction land in the collection the builder
 * holds. waitFor pumps the Robolectric main looper so that work posted there when replies come
 * back actually runs.
 */
package com.peltabex.mediation.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.volley.toolbox.Volley;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.api.parser.components.*;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * Builds an API the way FuseCore builds it (its RequestBuilder, a ResponseParser with all 20
 * components, a ResponseHandlerCollection), pointed at the API server stand-in over http. The test
 * adds the handlers it needs to {@link #handlers}, as FuseCore does after building the API.
 */
public class ApiHarness {
    public final RequestBuilder requestBuilder;
    public final ResponseHandlerCollection handlers = new ResponseHandlerCollection();
    public final API api;

    public ApiHarness(Context context, ApiServerStandIn server, String appId) throws Exception {
        // One XPath instance is shared by every parser component below.
        XPath xPath = XPathFactory.newInstance().newXPath();
        ResponseParser responseParser = new ResponseParser(DocumentBuilderFactory.newInstance().newDocumentBuilder(),
                ResponseBuilder::new);
        responseParser.addComponents(new ResponseParser.Component[] {
                new AccountParser(xPath), new AdAdapterParametersParser(xPath), new AdProviderParser(xPath),
                new APIParser(xPath), new GameConfigParser(xPath), new MessagesParser(xPath),
                new GameDataParser(xPath), new FriendActionParser(xPath), new FriendsParser(xPath),
                new RegisterIapParser(xPath), new OffersParser(xPath), new RewardParser(xPath),
                new SessionIDParser(xPath), new UTCTimeParser(xPath), new ZoneConfigParser(xPath),
                new ActionsConfigParser(xPath), new RootAttributesParser(xPath), new DNSParser(xPath),
                new VastConfigParser(xPath), new AdConfigParser(xPath)});
        requestBuilder = new RequestBuilder(appId, "1.0", null, null, "device-1", true, "2.8.0", "280",
                "native-android", "test-agent", "http", RequestBuilder.Server.Production,
                new RequestBuilder.DynamicPropertiesProvider() {
                    @Override
                    public JSONObject appendParams(JSONObject request) {
                        // The request is returned unchanged, so no dynamic properties are added to
                        // any request.
                        return request;
                    }
                }, responseParser, handlers);
        requestBuilder.setEndpointUrl(Endpoint.API, server.hostAndPort());
        // A null stack lets Volley pick its default HTTP stack; the Handler on the main looper is
        // why waitFor has to idle that looper.
        api = new API(context, Volley.newRequestQueue(context, null), requestBuilder,
                new Handler(Looper.getMainLooper()), new APIBase.ActionBlocker());
    }

    /** Runs the main looper until done holds (replies arrive on other threads), for up to 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of about 10 ms give the roughly 10 s limit; the loop ends early as soon as
        // done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs every task queued on the main looper, including callbacks from replies that
            // have already come back.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }
}
