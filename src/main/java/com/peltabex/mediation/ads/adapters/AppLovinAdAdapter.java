/*
 * Adapts the AppLovin SDK to NetworkWrapper for interstitial, video and rewarded placements. init
 * registers each instance in a static SparseArray keyed by getID. It initializes the SDK once per
 * instance, and only when an SDK key is configured. loadAd, which needs that successful init,
 * preloads either an incentivized interstitial or a plain interstitial; adReceived and
 * failedToReceiveAd report the result. displayAd starts ALActivity, which finds this adapter
 * through getInstance and relays the SDK's display, click, reward and playback callbacks back
 * here, where they become onAd events.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.al.adview.AppLovinIncentivizedInterstitial;
import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdClickListener;
import com.peltabex.mediation.al.sdk.AppLovinAdDisplayListener;
import com.peltabex.mediation.al.sdk.AppLovinAdLoadListener;
import com.peltabex.mediation.al.sdk.AppLovinAdRewardListener;
import com.peltabex.mediation.al.sdk.AppLovinAdSize;
import com.peltabex.mediation.al.sdk.AppLovinAdVideoPlaybackListener;
import com.peltabex.mediation.al.sdk.AppLovinSdk;
import com.peltabex.mediation.al.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * AppLovin Adapter.
 */
public class AppLovinAdAdapter extends NetworkWrapper implements
                AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener,
                AppLovinAdClickListener, AppLovinAdRewardListener {
    /** Tag for logging. */
    private static final String TAG = "AppLovinAdAdapter";

    /** Name of network for reporting purposes. */
    public static final String name = "AppLovin";

    /**
     * Intent extra keys shared with ALActivity, which reads this adapter's instance ID and
     * placement ID from them.
     */
    public static final String INSTANCE_ID = "instance_id";
    public static final String PLACEMENT_ID = "placement_id";

    /** Whether AppLovin SDK is available. */
    public static boolean pluginAvailable;

    /** Adapter instances keyed by their ID, looked up by ALActivity. */
    private static SparseArray<AppLovinAdAdapter> instances = new SparseArray<AppLovinAdAdapter>();

    /** AppLovin SDK instance. */
    protected AppLovinSdk appLovin;

    /**
     * Non-rewarded ad. It is set by adReceived and cleared by adHidden and failedToReceiveAd.
     */
    private AppLovinAd ad;
    /** Ad, Rewarded. */
    private AppLovinIncentivizedInterstitial rewardedAd;
    /** If an ad has been successfully loaded. */
    private boolean hasAdAvailabilityBeenReported = false;
    /** If an display event has been successfully reported. */
    private boolean hasDisplayBeenReported = false;
    /** If this provider is a video ad. */
    boolean isVideo;
    /** If this provider is a reward ad. */
    boolean isRewarded;

    /** Whether this instance has been initialized. */
    private boolean initialized;
    /**
     * Taken from "applovin_placement_id" and possibly null. ALActivity uses the placement-specific
     * show call only when it is non-null.
     */
    private String placementId;
    /** The last activity that was passed to load ad. */
    Activity lastActivity;
    /** Determine whether a click has already been reported for this ad. */
    private boolean hasClickBeenReported;

    /** Static Initializer. */
    static {
        try {
            // Probes for the SDK class by name; pluginAvailable then gates init, loadAd and
            // getSdkVersion.
            Class.forName("com.peltabex.mediation.al.sdk.AppLovinSdk");
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    public static AppLovinAdAdapter getInstance(int instanceID) {
        // Returns null for any ID that init never registered.
        return instances.get(instanceID);
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        // Reports at most one click per display; displayAd clears the flag each time it launches
        // ALActivity.
        if (!hasClickBeenReported) {
            hasClickBeenReported = true;
            onAdClicked();
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        onAdDisplayed();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        // Clearing the ad and the availability flag makes the next non-rewarded loadAd request a
        // fresh ad and report onAdLoaded again.
        this.ad = null;
        hasAdAvailabilityBeenReported = false;
        onAdClosed();
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // If this is supposed to be a video ad but didn't receive one, report
        // a load failure.
        if (isVideo && !ad.isVideoAd()) {
            log("Provider is video but got static ad");
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        }
        // If this is supposed to be a non video ad but didn't receive one,
        // report a load failure.
        else if (!isRewarded && !isVideo && ad.isVideoAd()) {
            log("Provider is not video but got video ad");
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        } else {
            // A video adapter needs a video ad, and a plain adapter that is neither rewarded nor
            // video needs a static one. A rewarded non-video adapter accepts either, so a static
            // ad is kept there. onAdLoaded fires only once until adHidden resets the flag.
            this.ad = ad;
            if (!hasAdAvailabilityBeenReported) {
                hasAdAvailabilityBeenReported = true;
                onAdLoaded();
            }
        }
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            // Launched from the activity last passed to loadAd. The instance ID lets ALActivity
            // find this adapter in the registry.
            Intent intent = new Intent(lastActivity, ALActivity.class);
            intent.putExtra(INSTANCE_ID, getID());
            intent.putExtra(PLACEMENT_ID, placementId);
            lastActivity.startActivity(intent);
            // Cleared for each new display so that its first click is reported.
            hasClickBeenReported = false;
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ad = null;
        AdapterLoadError error;
        // Maps SDK error codes: 204 becomes no fill, -102 and -500 become timed out, and any other
        // code, such as 500, becomes undefined.
        if (errorCode == 204) {
            log("No Fill");
            error = AdapterLoadError.PROVIDER_NO_FILL;
        }
        else if (errorCode == -102 || errorCode == -500) {
            error = AdapterLoadError.PROVIDER_TIMED_OUT;
            log("Error: " + errorCode);
        }
        else {
            error = AdapterLoadError.PROVIDER_UNDEFINED;
            log("Error: " + errorCode);
        }
        onAdFailedToLoad(error);
    }

    public Object getAd() {
        // Returns the incentivized interstitial for rewarded adapters and the plain ad otherwise;
        // ALActivity branches on which type it receives.
        if (isRewarded) {
            return rewardedAd;
        } else {
            return ad;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return pluginAvailable ? "6.4.2" : null;
    }

    @Override
    public void init(@NonNull Activity context, @NonNull HashMap<String, String> config) {
        if (pluginAvailable) {
            // Registration happens before the key check. Without a key, init returns before
            // setting initialized or appLovin, and loadAd then reports an adapter error.
            instances.put(getID(), this);
            if (!initialized) {
                String sdkKey = config.get("applovin_sdk_key");

                if (sdkKey == null) {
                    return;
                }

                // The key is stored in the static utility field before initializeSdk is called.
                AppLovinSdkUtils.sdkKey = sdkKey;
                AppLovinSdk.initializeSdk(context);

                initialized = true;
            }
            appLovin = AppLovinSdk.getInstance(context);
        }
    }

    @Override
    public boolean isAdAvailable() {
        if (isRewarded) {
            // For rewarded adapters, availability depends on the SDK's readiness flag rather than
            // on the ad field.
            return rewardedAd != null && rewardedAd.isAdReadyToDisplay();
        }
        return ad != null;
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        if (pluginAvailable) {
            if (!initialized) {
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            } else {
                lastActivity = activity;
                placementId = config.get("applovin_placement_id");

                // An already available ad is reported only if it has not been reported since the
                // last hide. isRewarded here still holds the previous request's value, because the
                // config flags are read only in the branch below.
                if (isAdAvailable()) {
                    if (!hasAdAvailabilityBeenReported) {
                        hasAdAvailabilityBeenReported = true;
                        onAdLoaded();
                    }
                } else {
                    isVideo = Boolean.parseBoolean(config.get("isVideo"));
                    isRewarded = Boolean.parseBoolean(config.get("isRewarded"));
                    if (isRewarded) {
                        // The preload uses this adapter as its load listener, so the result
                        // arrives in adReceived or failedToReceiveAd.
                        rewardedAd = AppLovinIncentivizedInterstitial.create(lastActivity);
                        rewardedAd.preload(this);
                    } else {
                        appLovin.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
                    }
                }
            }
        }
    }

    // AppLovinAdRewardListener

    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
        // The reward callbacks only log. The wrapper learns of rewards from videoPlaybackEnded
        // instead.
        log("No Reward - User Declined");
    }

    @Override
    public void userOverQuota(AppLovinAd ad, Map response) {
        log("No Reward - Over Quota");
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map response) {
        log("No Reward - Rejected, possibly fraudulent");
    }

    @Override
    public void userRewardVerified(AppLovinAd ad, Map response) {
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {
        log("No Reward - Validation Failed");
    }

    // AppLovinAdVideoPlaybackListener
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        // A fully watched ad reports completion, plus a rewarded completion when the adapter is
        // rewarded; otherwise the view counts as skipped. This does not wait for the reward
        // verification callbacks.
        if (fullyWatched) {
            onAdCompleted();
            if (isRewarded) {
                onRewardedVideoCompleted();
            }
        } else {
            onAdSkipped();
        }
    }

}
