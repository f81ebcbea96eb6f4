/*
 * Bridges the MoPub SDK into the NetworkWrapper mediation interface, serving either interstitials
 * or rewarded videos depending on the isRewarded flag that init reads. loadAd picks portrait and
 * landscape ad unit ids from the parameters, using tablet or phone keys, and then takes one of two
 * paths. On the interstitial path it builds one MoPubInterstitial per orientation and loads the
 * one that matches the current orientation. On the rewarded path it uses the static
 * MoPubRewardedVideos API, whose single listener is a shared router that forwards every SDK event
 * to each registered adapter; each adapter then keeps only the events for its own ad unit id. SDK
 * callbacks become the inherited onAdLoaded, onAdDisplayed, onAdClosed and related reports, and
 * init and loadAd do nothing when the MoPub classes are absent at runtime.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MopubAdAdapter extends NetworkWrapper implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener
{
    private static final String TAG = "MopubAdAdapter";
    public static final String name = "Mopub";

    private final InterstitialFactory interstitialFactory;
    /**
     * Set once by the static initializer at the bottom of the class, before any instance exists;
     * it gates init, loadAd and getSdkVersion.
     */
    private static boolean pluginAvailable;
    private Activity activity;
    private String landscapeAdUnitId;
    private MoPubInterstitial landscapeInterstitial;
    /**
     * The interstitial whose show() last returned true. Click, shown and dismissed callbacks from
     * any other instance, such as the other orientation's interstitial, are ignored by comparing
     * against this reference.
     */
    private MoPubInterstitial lastDisplayedInterstitial;
    private String portraitAdUnitId;
    private MoPubInterstitial portraitInterstitial;
    private boolean isRewarded;
    private String rewardedAdUnitId;

    /**
     * Static, so it is shared by every adapter instance and checked under the class lock in
     * loadRewarded. The SDK's rewarded initialization and listener registration therefore happen
     * once per loaded class, not once per adapter.
     */
    private static boolean rewardedInitialized = false;
    /**
     * The one listener handed to MoPubRewardedVideos; every rewarded adapter adds itself here, and
     * the router relays each SDK event to all of them.
     */
    static final MoPubRewardedVideoListenerRouter rewardedListenerRouter = new MoPubRewardedVideoListenerRouter();

    public MopubAdAdapter()
    {
        interstitialFactory = new InterstitialFactory();
    }

    @Override
    public void displayAd()
    {
        // Availability is judged for the current orientation, so an interstitial loaded in
        // portrait counts as unavailable after a rotation to landscape, and this reports a display
        // failure.
        if (!isAdAvailable())
        {
            onAdFailedToDisplay();
        }
        else if (isRewarded)
        {
            MoPubRewardedVideos.showRewardedVideo(rewardedAdUnitId);
        }
        else
        {
            // Not null here, because isAdAvailable just confirmed that the interstitial for this
            // orientation exists and is ready.
            MoPubInterstitial interstitial = isPortrait(activity) ? portraitInterstitial : landscapeInterstitial;

            if (interstitial.show())
            {
                // Remembered only on a successful show, so that later SDK callbacks can be matched
                // to the ad that is actually on screen.
                lastDisplayedInterstitial = interstitial;
            }
            else
            {
                onAdFailedToDisplay();
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getSdkVersion()
    {
        return pluginAvailable ? "4.13.0" : null;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        if (pluginAvailable)
        {
            // Only the rewarded flag is read here; it picks the load path in loadAd and makes each
            // callback family ignore events from the other ad type.
            isRewarded = additionalParams.get("isRewarded").equals("true");
        }
    }

    @Override
    public boolean isAdAvailable()
    {
        boolean isAdAvailable = false;
        // activity is set only by loadAd, so nothing counts as available before the first load.
        if (activity != null)
        {
            if (isRewarded)
            {
                // All three conditions must hold: the shared SDK was initialized, this adapter
                // chose an ad unit, and the SDK has a video cached for that unit.
                isAdAvailable = rewardedInitialized && rewardedAdUnitId != null && MoPubRewardedVideos.hasRewardedVideo(rewardedAdUnitId);
            }
            else
            {
                // check for correct orientation
                boolean isPortrait = isPortrait(activity);
                // Only the interstitial for the current orientation counts. For example, a
                // portrait device whose landscape interstitial is ready but whose portrait one is
                // not gives false.
                isAdAvailable = (isPortrait && portraitInterstitial != null && portraitInterstitial.isReady()
                        || (!isPortrait && landscapeInterstitial != null && landscapeInterstitial.isReady()));

                log("Checking ready status for " + (isPortrait ? "Portrait" : "Landscape") + ": " + (isAdAvailable ? "Ready" : "Not Ready"));
            }
        }
        return isAdAvailable;
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        if (pluginAvailable)
        {
            this.activity = activity;
            // parseBoolean returns false for a missing value, so without is_tablet the phone keys
            // "pp" and "pl" are used.
            boolean tabletMode = Boolean.parseBoolean(additionalParams.get("is_tablet"));
            String portraitParameterId = tabletMode ? "tp" : "pp";
            String landscapeParameterId = tabletMode ? "tl" : "pl";
            String portraitAdUnitId = additionalParams.get(portraitParameterId);
            String landscapeAdUnitId = additionalParams.get(landscapeParameterId);

            // Skipping the load while an ad is already ready keeps the cached ad instead of
            // replacing it.
            if (!isAdAvailable())
            {
                if (isRewarded)
                {
                    // Both ids are passed; loadRewarded keeps only the one for the current
                    // orientation.
                    loadRewarded(portraitAdUnitId, landscapeAdUnitId);
                }
                else
                {
                    loadNonRewarded(portraitAdUnitId, landscapeAdUnitId);
                }
            }
        }
    }

    private void loadNonRewarded(String portraitAdUnitId, String landscapeAdUnitId)
    {
        // A null or unchanged id keeps the existing interstitial and its cached state. Only a new
        // id destroys and rebuilds it.
        if (portraitAdUnitId != null && !portraitAdUnitId.equals(this.portraitAdUnitId))
        {
            setPortraitAdUnitId(portraitAdUnitId, activity);
        }
        if (landscapeAdUnitId != null && !landscapeAdUnitId.equals(this.landscapeAdUnitId))
        {
            setLandscapeAdUnitId(landscapeAdUnitId, activity);
        }

        // Only the interstitial for the current orientation is loaded; the other one loads on a
        // later call made in that orientation.
        boolean isPortrait = isPortrait(activity);
        if (isPortrait && portraitInterstitial != null)
        {
            portraitInterstitial.load();
        }
        else
        {
            if (!isPortrait && landscapeInterstitial != null)
            {
                landscapeInterstitial.load();
            }
        }
    }

    private void loadRewarded(String portraitAdUnitId, String landscapeAdUnitId)
    {
        // Class-level lock, so two adapters loading at the same time cannot both run the one-time
        // SDK setup.
        synchronized (getClass())
        {
            if (!rewardedInitialized)
            {
                // The flag is set inside the lock before the SDK calls, so a second thread that
                // enters after this one sees it as true and skips the setup.
                rewardedInitialized = true;
                MoPubRewardedVideos.initializeRewardedVideo(activity);
                MoPubRewardedVideos.setRewardedVideoListener(rewardedListenerRouter);
            }
        }
        // The router stores listeners in a HashSet, so adding the same adapter on every load keeps
        // a single entry and each event reaches it once.
        rewardedListenerRouter.addListener(this);
        boolean isPortrait = isPortrait(activity);
        // For example, in landscape with tabletMode true, the "tl" value becomes the rewarded
        // unit. If that key is missing, the load fails with INVALID_PARAMETERS and nothing is
        // requested.
        rewardedAdUnitId = isPortrait ? portraitAdUnitId : landscapeAdUnitId;
        if (rewardedAdUnitId == null)
        {
            onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
        }
        else
        {
            MoPubRewardedVideos.loadRewardedVideo(rewardedAdUnitId);
        }
    }

    private void setLandscapeAdUnitId(String landscapeAdUnitId, Activity activity) throws IllegalArgumentException
    {
        // Ignores null or empty ids, a missing activity and an id equal to the current one. In all
        // of these cases the existing interstitial stays as it is.
        if ((landscapeAdUnitId != null) && (!landscapeAdUnitId.equals("")) && (activity != null) && (!landscapeAdUnitId.equals(this.landscapeAdUnitId)))
        {
            log("Setting landscape adunit id: " + landscapeAdUnitId + "; Previous adunit id: " + this.landscapeAdUnitId);
            this.landscapeAdUnitId = landscapeAdUnitId;
            if (landscapeInterstitial != null)
            {
                // The old instance is destroyed before it is replaced, so only one interstitial
                // per orientation stays alive with this adapter as its listener.
                landscapeInterstitial.destroy();
            }
            landscapeInterstitial = interstitialFactory.createInterstitial(landscapeAdUnitId, activity);
            landscapeInterstitial.setInterstitialAdListener(this);
            log("Created new landscape interstitial with adunit: " + this.landscapeAdUnitId + " | " + landscapeInterstitial.hashCode());
        }
    }

    private void setPortraitAdUnitId(String portraitAdUnitId, Activity activity) throws IllegalArgumentException
    {
        if (portraitAdUnitId != null && !portraitAdUnitId.equals("") && activity != null && !portraitAdUnitId.equals(this.portraitAdUnitId))
        {
            log("Setting portrait adunit id: " + portraitAdUnitId + "; Previous adunit id: " + this.portraitAdUnitId);
            this.portraitAdUnitId = portraitAdUnitId;
            if (portraitInterstitial != null)
            {
                portraitInterstitial.destroy();
            }
            portraitInterstitial = interstitialFactory.createInterstitial(portraitAdUnitId, activity);
            portraitInterstitial.setInterstitialAdListener(this);
            log("Created new portrait interstitial with adunit: " + this.portraitAdUnitId + " | " + portraitInterstitial.hashCode());
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        // Rewarded mode ignores interstitial events, and a click is reported only for the
        // interstitial that was actually shown.
        if (!isRewarded && interstitial == lastDisplayedInterstitial)
        {
            onAdClicked();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        if (!isRewarded && interstitial == lastDisplayedInterstitial)
        {
            // Interstitials have no skip state, so every dismissal of the displayed ad counts as
            // completed and then closed, in that order.
            onAdCompleted();
            onAdClosed();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        // MoPub codes map as follows: NO_FILL and NETWORK_NO_FILL become PROVIDER_NO_FILL,
        // NETWORK_TIMEOUT becomes PROVIDER_TIMED_OUT, and any other code becomes
        // PROVIDER_ADAPTER_ERROR. The interstitial argument is never read, which lets the rewarded
        // path call this with null.
        AdapterLoadError apiErrorCode;
        switch (errorCode)
        {
            case NO_FILL:
            case NETWORK_NO_FILL:
                apiErrorCode = AdapterLoadError.PROVIDER_NO_FILL;
                break;
            case NETWORK_TIMEOUT:
                apiErrorCode = AdapterLoadError.PROVIDER_TIMED_OUT;
                break;
            default:
                apiErrorCode = AdapterLoadError.PROVIDER_ADAPTER_ERROR;
                break;
        }
        onAdFailedToLoad(apiErrorCode);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        // Loads are not filtered by lastDisplayedInterstitial, because a load always happens
        // before that ad's display.
        if (!isRewarded)
        {
            onAdLoaded();
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        if (!isRewarded && interstitial == lastDisplayedInterstitial)
        {
            onAdDisplayed();
        }
    }

    /**
     * Probes for a MoPub class by name, returning false instead of throwing when the SDK is not on
     * the classpath.
     */
    private static boolean pluginAvailable()
    {
        try
        {
            Class.forName("com.mopub.mobileads.MoPubInterstitial");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId)
    {
        // The router delivers every SDK event to every rewarded adapter, so each one filters by
        // its own unit id. A close is always reported as skipped and then closed; a finished view
        // shows up separately through onRewardedVideoCompleted.
        if (isRewarded && adUnitId.equals(rewardedAdUnitId))
        {
            onAdSkipped();
            onAdClosed();
        }
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward)
    {
        // Completion names a set of ad units, so membership is tested instead of equality.
        if (isRewarded && adUnitIds.contains(rewardedAdUnitId))
        {
            onAdCompleted();
            onRewardedVideoCompleted();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
    {
        if (isRewarded && adUnitId.equals(rewardedAdUnitId))
        {
            // Reuses the interstitial error mapping, passing null because that method does not
            // read the interstitial.
            onInterstitialFailed(null, errorCode);
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId)
    {
        // The load is reported only if the SDK also confirms that a video is cached for this unit.
        if (isRewarded && adUnitId.equals(rewardedAdUnitId) && MoPubRewardedVideos.hasRewardedVideo(adUnitId))
        {
            onAdLoaded();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
    {
        if (isRewarded && adUnitId.equals(rewardedAdUnitId))
        {
            onAdFailedToDisplay();
        }
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId)
    {
        if (isRewarded && adUnitId.equals(rewardedAdUnitId))
        {
            onAdDisplayed();
        }
    }

    /**
     * Every MoPubInterstitial in this adapter is created through this one method, from
     * setPortraitAdUnitId and setLandscapeAdUnitId.
     */
    public static class InterstitialFactory
    {
        public MoPubInterstitial createInterstitial(String adUnitId, Activity activity)
        {
            return new MoPubInterstitial(activity, adUnitId);
        }
    }

    /**
     * Fan-out listener: each SDK event is forwarded unchanged to every registered adapter, and the
     * adapters do their own ad-unit filtering.
     */
    private static class MoPubRewardedVideoListenerRouter implements MoPubRewardedVideoListener
    {

        @NonNull
        HashSet<MoPubRewardedVideoListener> listeners = new HashSet<MoPubRewardedVideoListener>();

        public void addListener(MopubAdAdapter listener)
        {
            this.listeners.add(listener);
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoClosed(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoCompleted(adUnitIds, reward);
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoPlaybackError(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId)
        {
            for (MoPubRewardedVideoListener listener : listeners)
            {
                listener.onRewardedVideoStarted(adUnitId);
            }
        }
    }

    /**
     * Runs when the class loads, so pluginAvailable is settled before any constructor or static
     * access.
     */
    static
    {
        pluginAvailable = pluginAvailable();
    }
}
