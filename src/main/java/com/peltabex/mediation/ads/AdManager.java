/*
 * Sits between the game, the zone and adapter collections and the API. Game calls resolve a zone
 * by name and hand it to the loader or the display handler, and their results come back through
 * the three listener interfaces it registers itself with in the constructor. Each load result
 * becomes per-adapter load reports, one check-ad success or failure report, and
 * adAvailabilityResponse to the game. Each display outcome is replayed, event by event, into API
 * reports and game callbacks. Closing an ad starts a new load of the same zone unless auto-loading
 * has been turned off.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.ads.model.AdapterLoadResult;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives the ads for the game: preloads zones, tells whether a zone has an ad and shows it. It
 * listens to the loader, the display handler and the adapters' expiry, and turns what they report
 * into the server's ad reports and the game's callbacks.
 */
public class AdManager implements AdLoader.Listener, AdDisplayHandler.Listener, AdAdapterCollection.Listener {
    private static final String TAG = "AdManager";

    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdLoader mAdLoader;
    @NonNull
    private final AdDisplayHandler mAdDisplayHandler;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final API mApi;
    @NonNull
    private final ISessionTimestampProvider mSessionTimestampProvider;
    /**
     * True by default; disableAutoLoadOnAdClose clears it and no method here sets it back.
     */
    private boolean mAutoLoadOnAdClose = true;
    @Nullable
    private DebugListener mDebugListener;

    public AdManager(@NonNull AdZoneCollection adZoneCollection,
                     @NonNull AdAdapterCollection adAdapterCollection,
                     @NonNull AdLoader adLoader,
                     @NonNull AdDisplayHandler adDisplayHandler,
                     @NonNull DeviceInfo deviceInfo,
                     @NonNull OrientationProvider orientationProvider,
                     @NonNull TimezoneInfo timezoneInfo,
                     @NonNull FuseSDKListener listener,
                     @NonNull API api,
                     @NonNull AdBodyRequestManager adBodyRequestManager,
                     @NonNull ISessionTimestampProvider sessionTimestampProvider) {
        mAdZoneCollection = adZoneCollection;
        mAdAdapterCollection = adAdapterCollection;
        mAdLoader = adLoader;
        mAdDisplayHandler = adDisplayHandler;
        mDeviceInfo = deviceInfo;
        mOrientationProvider = orientationProvider;
        mTimezoneInfo = timezoneInfo;
        mListener = listener;
        mApi = api;
        mSessionTimestampProvider = sessionTimestampProvider;
        // Registering itself on all three collaborators is what routes their results into the
        // callbacks below.
        adLoader.setListener(this);
        adDisplayHandler.setListener(this);
        adAdapterCollection.setListener(this);
    }

    //region For the game

    /**
     * Loads the zone's ad; the game hears adAvailabilityResponse when the load ends.
     */
    public void preloadAd(@Nullable String zoneName) {
        loadZone(zoneName, LoadReason.Preload);
    }

    public boolean isAdAvailable(@Nullable String zoneName) {
        AdZone zone = mAdZoneCollection.get(zoneName);
        // Both conditions must hold: a disabled zone reports no ad even when an adapter has one,
        // and an enabled zone needs a non-null top available adapter.
        return zone.getEnabled() && mAdAdapterCollection.getTopAvailableAdapterForZone(zone) != null;
    }

    /**
     * Shows the zone's ad, with the options AdDisplayHandler reads (pre/post-roll, their button
     * texts, handling ad URLs in the game, the container's background colour).
     */
    public void showAd(@Nullable String zoneName, @Nullable HashMap<String, String> options) {
        mAdDisplayHandler.displayAd(mAdZoneCollection.get(zoneName), options);
    }

    //endregion

    /**
     * Loads a zone. The SDK's own ads among its providers that need content are asked for it
     * first (getAds); the reply's ad bodies reach them before the load starts.
     */
    public void loadZone(@Nullable String zoneName, @NonNull final LoadReason loadReason) {
        final AdZone zone = mAdZoneCollection.get(zoneName);
        ArrayList<String> need = new ArrayList<>();
        // Collects, as strings, the content-requiring adapter ids that appear in this zone's
        // waterfall; for example, content-requiring ids 7 and 9 with a waterfall holding 9 and 12
        // give need = ["9"], which is joined and sent as "9".
        for (int id : mAdAdapterCollection.getAdapterIdsRequiringContent()) {
            if (zone.waterfall.contains(id)) {
                need.add(String.valueOf(id));
            }
        }
        // With nothing to fetch, the load starts at once and no getAds request is made.
        if (need.isEmpty()) {
            mAdLoader.loadZone(zone, loadReason);
            return;
        }
        DeviceInfo.Rect window = mDeviceInfo.getVisibleWindowSize();
        // Sends the zone name, the joined ids, and the device's orientation, timezone, visible
        // window, scale and Wi-Fi state; the timezone offset goes as a string.
        mApi.getAds(zone.name, StringUtil.join(need, ","), mOrientationProvider.getOrientation(),
                mTimezoneInfo.getTimezoneAbbreviation(), String.valueOf(mTimezoneInfo.getTimezoneOffset()),
                window.height, window.width, window.top, window.bottom, mDeviceInfo.getScreenScale(),
                mDeviceInfo.isConnectedToWifi(), new Action.ActionListener<String>(zone.name) {
                    @Override
                    public void onActionRequestCompleted(String name, @NonNull Response response) {
                        // The zone is looked up again by the name carried back in the listener,
                        // and the load starts whether the request succeeded or failed, so a failed
                        // fetch still runs the load.
                        mAdLoader.loadZone(mAdZoneCollection.get(name), loadReason);
                    }

                    @Override
                    public void onActionRequestFailed(String name, @NonNull FuseError error) {
                        mAdLoader.loadZone(mAdZoneCollection.get(name), loadReason);
                    }
                });
    }

    public void disableAutoLoadOnAdClose() {
        mAutoLoadOnAdClose = false;
    }

    public void setDebugListener(@Nullable DebugListener debugListener) {
        mDebugListener = debugListener;
    }

    private long timeInSession() {
        // Milliseconds since the session timestamp at the moment of the call; reports send it as
        // the time into the session.
        return System.currentTimeMillis() - mSessionTimestampProvider.getSessionTimestampMS();
    }

    //region AdLoader.Listener

    @Override
    public void didFinishLoadingAdZone(AdZone zone, AdLoadResult result) {
        FuseLog.d(TAG, "Zone " + zone.name + " loaded: " + result);
        String waterfall = zone.waterfall.asCsvString();
        long tSession = timeInSession();
        for (AdapterLoadResult provider : result.providerResults) {
            int position = zone.waterfall.positionOfProvider(provider.id);
            // A negative relative start time means that adapter's load request is not reported.
            if (provider.relativeStartTime >= 0) {
                mApi.adapterLoadRequested(provider.id, zone.id, provider.relativeStartTime, null);
            }
            // Each adapter gets at most one outcome report: success if it loaded, not-ready if it
            // was still loading, or fail for any other error; no error, or a load that never
            // started, sends no outcome report.
            if (provider.didLoad) {
                mApi.adapterLoadSuccess(provider.id, zone.id, position, waterfall, provider.duration, tSession, null);
            } else if (provider.error == AdapterLoadError.PROVIDER_STILL_LOADING) {
                mApi.adapterNotReadyToLoad(provider.id, zone.id, provider.duration, null);
            } else if (provider.error != null && provider.error != AdapterLoadError.PROVIDER_LOAD_NOT_STARTED) {
                mApi.adapterLoadFail(provider.id, zone.id, position, waterfall, provider.duration, tSession,
                        provider.error.value, null);
            }
        }
        // 0 means no error, both in checkAdFail and in the code the game receives.
        int error = result.error != null ? result.error.value : 0;
        if (result.adDidLoad) {
            mApi.checkAdSuccess(zone.id, waterfall, result.duration, tSession, null);
        } else {
            mApi.checkAdFail(zone.id, waterfall, result.duration, tSession, error, null);
        }
        // The game is told after the API calls for this load have been made, whether the ad loaded
        // or not.
        mListener.adAvailabilityResponse(result.adDidLoad, zone.name, error);
        // The debug listener, if set, sees the zone and result last.
        if (mDebugListener != null) {
            mDebugListener.onAdZoneLoaded(zone, result);
        }
    }

    //endregion

    //region AdDisplayHandler.Listener

    @Override
    public void onAdDidDisplay(int adapterId, int mediaType) {
        mListener.adDidShow(adapterId, mediaType);
    }

    @Override
    public void reportUrlToOpen(@NonNull String url) {
        mListener.handleAdClickWithUrl(url);
    }

    /**
     * Reports each thing the display's events show happened, in the order a display goes, and
     * tells the game. Times sent as "seconds" count from the ad's display.
     */
    @Override
    public void onAdDisplayFinished(@NonNull AdZone zone, @NonNull AdDisplayOutcome outcome) {
        Integer adapterId = outcome.getAdapterId();
        int network = adapterId != null ? adapterId : -1;
        // Both network and position are -1 when the outcome names no adapter.
        int position = adapterId != null ? zone.waterfall.positionOfProvider(adapterId) : -1;
        String waterfall = zone.waterfall.asCsvString();
        // Event timestamps are offsets from start; reports carry durations between offsets and, as
        // an absolute time, start plus the event's offset.
        long start = outcome.getStartTime();
        long tSession = timeInSession();

        AdDisplayError error = outcome.getError();
        if (error != null) {
            long failedAt = outcome.getEventTimestamp(AdDisplayRequest.AD_FAILED_TO_DISPLAY);
            mApi.adDisplayFailed(network, zone.id, position, waterfall, failedAt, tSession, error.value,
                    start + failedAt, null);
            mListener.adFailedToDisplay();
        }

        Long prerollShown = outcome.getEventTimestamp(AdDisplayRequest.PREROLL_SHOWN);
        Long accepted = outcome.getEventTimestamp(AdDisplayRequest.PREROLL_ACCEPTED);
        Long rejected = outcome.getEventTimestamp(AdDisplayRequest.PREROLL_REJECTED);
        // Reward-prompt durations count from when the pre-roll was shown; for example, shown at
        // 200 and accepted at 1700 sends 1500, with start + 1700 as the time.
        if (prerollShown != null && accepted != null) {
            mApi.rewardAccepted(network, zone.id, accepted - prerollShown, start + accepted, null);
        }
        if (prerollShown != null && rejected != null) {
            mApi.rewardDeclined(network, zone.id, rejected - prerollShown, start + rejected, null);
            mListener.adDeclined();
        }

        Long displayed = outcome.getEventTimestamp(AdDisplayRequest.AD_DISPLAYED);
        // When the ad never displayed, later durations count from offset 0, that is, from the
        // start.
        long shownAt = displayed != null ? displayed : 0;
        Long closed = outcome.getEventTimestamp(AdDisplayRequest.AD_CLOSED);
        // Click, skip, completion, reward and offer reports are sent only for an ad that
        // displayed.
        if (displayed != null) {
            Offer offer = outcome.getOffer();
            mApi.adDisplayed(network, zone.id, offer != null ? offer.id : null, outcome.getAssetId(),
                    outcome.getCampaignId(), position, waterfall, displayed, tSession, start + displayed, null);

            Long clicked = outcome.getEventTimestamp(AdDisplayRequest.AD_CLICKED);
            if (clicked != null) {
                mApi.adClicked(network, zone.id, clicked - shownAt, outcome.getAssetId(), outcome.getCampaignId(),
                        start + clicked, null);
            }
            Long skipped = outcome.getEventTimestamp(AdDisplayRequest.AD_SKIPPED);
            if (skipped != null) {
                mApi.adSkipped(network, zone.id, skipped - shownAt, start + skipped, null);
            }
            if (outcome.didCompleteAd()) {
                Long completed = outcome.getEventTimestamp(AdDisplayRequest.AD_COMPLETED);
                // Completion time falls back to the close time and then to the display time, which
                // gives a duration of 0; for example, no completion event, closed at 9000 and
                // displayed at 1000 gives 8000.
                long completedAt = completed != null ? completed : closed != null ? closed : shownAt;
                mApi.adCompleted(network, zone.id, completedAt - shownAt, start + completedAt, null);
            }
            Reward reward = zone.rewardedObject;
            Long earned = outcome.getEventTimestamp(AdDisplayRequest.REWARD_EARNED);
            // A reward is reported and granted only when the outcome says it was earned, the zone
            // has a reward, and the earn event has a timestamp.
            if (outcome.didEarnReward() && reward != null && earned != null) {
                mApi.rewardEarned(network, zone.id, earned - shownAt, null, reward.rewardItemId, reward.rewardAmount,
                        start + earned, null);
                mListener.rewardedAdCompleteWithObject(new RewardedInfo(reward));
            }
            Long offerShown = outcome.getEventTimestamp(AdDisplayRequest.OFFER_DISPLAYED);
            if (offer != null && offerShown != null) {
                mApi.offerViewed(network, zone.id, offer.id, null, offerShown, start + offerShown, null);
                Long offerAccepted = outcome.getEventTimestamp(AdDisplayRequest.OFFER_ACCEPTED);
                if (offerAccepted != null) {
                    mApi.offerAccepted(network, zone.id, offer.id, null, offerAccepted - offerShown,
                            start + offerAccepted, null);
                    // Compares references: only the zone's own IAPOfferObject instance counts as
                    // an in-app purchase, and any other offer is reported to the game as virtual
                    // goods.
                    if (offer == zone.IAPOfferObject) {
                        mListener.IAPOfferAcceptedWithObject(new IAPOfferInfo(offer));
                    } else {
                        mListener.virtualGoodsOfferAcceptedWithObject(new VGOfferInfo(offer));
                    }
                }
                // Acceptance and rejection are checked separately, so both can be reported for one
                // offer.
                Long offerRejected = outcome.getEventTimestamp(AdDisplayRequest.OFFER_REJECTED);
                if (offerRejected != null) {
                    mApi.offerRejected(network, zone.id, offer.id, null, offerRejected - offerShown,
                            start + offerRejected, null);
                }
            }
        }

        // VAST events can repeat, so each recorded occurrence is sent with its own context and
        // absolute time; these loops run whether or not the ad displayed.
        for (int i = 0; i < outcome.getEventCount(AdDisplayRequest.VAST_PROGRESS); i++) {
            mApi.vastProgress(network, outcome.getEventContext(AdDisplayRequest.VAST_PROGRESS, i),
                    start + outcome.getEventTimestamp(AdDisplayRequest.VAST_PROGRESS, i), null);
        }
        for (int i = 0; i < outcome.getEventCount(AdDisplayRequest.VAST_ERROR); i++) {
            mApi.vastError(network, outcome.getEventContext(AdDisplayRequest.VAST_ERROR, i),
                    start + outcome.getEventTimestamp(AdDisplayRequest.VAST_ERROR, i), null);
        }
        // Skip and replay reports carry no context, only the network and the absolute time.
        for (int i = 0; i < outcome.getEventCount(AdDisplayRequest.VAST_SKIP); i++) {
            mApi.vastSkip(network, start + outcome.getEventTimestamp(AdDisplayRequest.VAST_SKIP, i), null);
        }
        for (int i = 0; i < outcome.getEventCount(AdDisplayRequest.VAST_REPLAY); i++) {
            mApi.vastReplay(network, start + outcome.getEventTimestamp(AdDisplayRequest.VAST_REPLAY, i), null);
        }

        // Close is handled last, so adWillClose follows every other callback for this display and
        // the reload comes after it.
        if (closed != null) {
            mApi.adClosed(network, zone.id, closed - shownAt, start + closed, null);
            mListener.adWillClose();
            if (mAutoLoadOnAdClose) {
                // Goes through loadZone, so content-requiring adapters in the waterfall are
                // fetched again before the loader runs.
                loadZone(zone.name, LoadReason.Other);
            }
        }
    }

    //endregion

    //region AdAdapterCollection.Listener

    /**
     * Called on the adapter's expiry timer thread; the API takes actions from any thread.
     */
    @Override
    public void onContentExpired(int adapterId, long now, long absoluteExpiryMs) {
        // The adapter's serve_id parameter; an empty string is sent when it is absent.
        String serveId = mAdAdapterCollection.get(adapterId).getParameters().get("serve_id");
        // The expiry is converted from milliseconds to whole seconds by integer division; for
        // example, 90500 ms gives 90.
        mApi.contentExpired(adapterId, serveId != null ? serveId : "", now, (int) (absoluteExpiryMs / 1000), null);
    }

    //endregion

    /**
     * Hears the ad manager's zone load results, for the debugging tools.
     */
    public interface DebugListener {
        void onAdZoneLoaded(@NonNull AdZone zone, @NonNull AdLoadResult result);
    }
}
