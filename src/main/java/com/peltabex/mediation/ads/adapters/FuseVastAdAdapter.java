package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.vast.model.VASTModel;

import java.util.HashMap;
import java.util.List;

/**
 * The SDK's own VAST video ad. Its provider's VAST tags come in the ad bodies and are pre-cached
 * by the {@link VastCacheManager}; the ad is available once its video is in the cache and plays it
 * full screen in a {@link FuseVastActivity}, firing the tag's impression, tracking, click and error
 * URLs.
 */
public class FuseVastAdAdapter extends NetworkWrapperFuseInternal implements VastCacheManager.AvailabilityListener {
    public static final String name = "FuseVast";
    /**
     * Intent extra that carries getID() to FuseVastActivity.
     */
    static final String INSTANCE_ID = "instance_id";

    private static final String[] QUARTILE_EVENTS = {VASTModel.EVENT_FIRST_QUARTILE, VASTModel.EVENT_MIDPOINT, VASTModel.EVENT_THIRD_QUARTILE};

    /** Adapter instances keyed by their ID, looked up by FuseVastActivity. */
    private static final SparseArray<FuseVastAdAdapter> instances = new SparseArray<>();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** A load waits for the cache to report this provider's video. */
    private boolean loadPending;
    private boolean isRewarded;
    /** The ad on screen. */
    @Nullable
    CacheableVastObject playing;
    private boolean displayed;
    private int quartilesReported;

    @Nullable
    static FuseVastAdAdapter getInstance(int instanceId) {
        return instances.get(instanceId);
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        // Registering lets FuseVastActivity, which receives only the ID, find this instance.
        instances.put(getID(), this);
        VastCacheManager.getInstance().addAvailabilityListener(this);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        // A missing "isRewarded" parses as false.
        isRewarded = Boolean.parseBoolean(config.get("isRewarded"));
        if (isAdAvailable()) {
            onAdLoaded();
        } else {
            // onVastVideoLoaded completes this load when the cache reports the video.
            loadPending = true;
        }
    }

    @Override
    public boolean isAdAvailable() {
        VastCacheManager cache = VastCacheManager.getInstance();
        // Content past its expiry is dropped (and reported) before availability is answered.
        cache.checkAdsForExpiry();
        return cache.getAdState(getID()) == VastCacheManager.AdState.CACHED;
    }

    @Override
    public void displayAd() {
        Activity activity = getDisplayActivity();
        // Set before the activity starts, because FuseVastActivity reads it in onCreate.
        playing = VastCacheManager.getInstance().getCachedAd(getID());
        if (playing == null) {
            onAdFailedToDisplay();
            return;
        }
        // These are reset for each display, so the impression fires once per display and the
        // quartiles start over.
        displayed = false;
        quartilesReported = 0;
        Intent intent = new Intent(activity, FuseVastActivity.class);
        intent.putExtra(INSTANCE_ID, getID());
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getSdkVersion() {
        return null;
    }

    /** The cache tracks this content's expiry and its use. */
    @Override
    public boolean adAdapterShouldHandleExpiryAndConsumedState() {
        return false;
    }

    /** True while the cache holds no VAST content for this provider, so ad bodies are asked for. */
    @Override
    public boolean getNeedsVastContent() {
        // Only NO_FILL asks for content. Content already cached or still loading does not.
        return VastCacheManager.getInstance().getAdState(getID()) == VastCacheManager.AdState.NO_FILL;
    }

    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        return !TextUtils.isEmpty(parameters.get("script"));
    }

    //region VastCacheManager.AvailabilityListener (called on the cache's thread)

    @Override
    public void onVastVideoLoaded(final int providerId) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // The cache reports every provider's videos. Availability is checked again because
                // the content may have expired before this ran.
                if (providerId == getID() && loadPending && isAdAvailable()) {
                    loadPending = false;
                    onAdLoaded();
                }
            }
        });
    }

    @Override
    public void onVastContentNoLongerAvailable(@NonNull CacheableVastObject adObject) {
        // isAdAvailable asks the cache, which no longer lists the object.
    }

    //endregion

    //region What FuseVastActivity reports

    @NonNull
    Uri getVideoUri() {
        return VastCacheManager.getInstance().getLocalUri(playing);
    }

    void onVideoStarted() {
        // The guard keeps the impression and start events to one per display if playback is
        // prepared again.
        if (!displayed) {
            displayed = true;
            fire(playing.model.getImpressions());
            fire(playing.model.getTrackingUrls(VASTModel.EVENT_START));
            VastCacheManager.getInstance().onAdDisplayed(playing);
            onAdDisplayed();
        }
    }

    /** Reports each quartile the playback has passed once. */
    void onVideoProgress(int percentPlayed) {
        // Several quartiles may pass between two ticks. Example: a first tick at 60% fires the
        // first quartile and the midpoint, leaving quartilesReported at 2. At most three fire; the
        // completion has its own event.
        while (quartilesReported < QUARTILE_EVENTS.length && percentPlayed >= 25 * (quartilesReported + 1)) {
            fire(playing.model.getTrackingUrls(QUARTILE_EVENTS[quartilesReported]));
            quartilesReported++;
            onVastProgress(25 * quartilesReported);
        }
    }

    void onVideoCompleted() {
        // The last tick may come before 75%, so the remaining quartiles are fired before complete.
        onVideoProgress(100);
        fire(playing.model.getTrackingUrls(VASTModel.EVENT_COMPLETE));
        onAdCompleted();
        if (isRewarded) {
            onRewardedVideoCompleted();
        }
    }

    /** The URL a tap opens: the ad body's call to action, else the tag's click-through. */
    @Nullable
    String getClickUrl() {
        // The call to action is URL-decoded; the click-through is used as it stands.
        return playing.callToAction != null ? Uri.decode(playing.callToAction) : playing.model.getClickThrough();
    }

    void onVideoClicked() {
        fire(playing.model.getClickTracking());
        onAdClicked();
    }

    void onVideoSkipped() {
        fire(playing.model.getTrackingUrls(VASTModel.EVENT_SKIP));
        onVastSkip();
        onAdSkipped();
    }

    void onVideoReplayed() {
        // The quartiles fire again on a replay, but the impression does not, because displayed
        // stays true.
        quartilesReported = 0;
        onVastReplay();
    }

    /** The video could not be played: reports the VAST error and drops the file from the cache. */
    void onVideoError(int vastError) {
        for (String url : playing.model.getErrorUrls()) {
            // The [ERRORCODE] macro is filled in, e.g. with 405.
            sendRequestToBeacon(url.replace("[ERRORCODE]", String.valueOf(vastError)));
        }
        onVastError(vastError);
        VastCacheManager.getInstance().onVastPlaybackError(playing, vastError);
        // A failure before the first start is a failed display. After it, the ad is reported
        // closed.
        if (!displayed) {
            onAdFailedToDisplay();
        } else {
            onVideoClosed();
        }
    }

    void onVideoClosed() {
        fire(playing.model.getTrackingUrls(VASTModel.EVENT_CLOSE));
        VastCacheManager.getInstance().onAdClosed(playing);
        onAdClosed();
    }

    //endregion

    private void fire(@NonNull List<String> urls) {
        for (String url : urls) {
            sendRequestToBeacon(url);
        }
    }
}
