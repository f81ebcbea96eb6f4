/*
 * Connects the IronSource SDK to the NetworkWrapper interface for either interstitials or rewarded
 * videos, chosen by the isRewarded parameter. init starts the SDK with the app key and, once per
 * process for each mode, registers the first adapter to reach that point as the SDK's listener.
 * loadAd then either requests an interstitial or reports a cached rewarded availability, and
 * displayAd shows the configured placement. isShowing is set on display and cleared on close or
 * show failure, and loadAd does nothing while it is set. Close, show-failure and rewarded playback
 * callbacks are reposted to the main looper through handler, while load, click, interstitial-shown
 * and availability callbacks are reported on the thread that delivers them.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;

/**
 * Adapter for IronSource Network.
 */
public class SupersonicAdAdapter extends NetworkWrapper implements RewardedVideoListener, InterstitialListener
{
    private static final String TAG = "SupersonicAdAdapter";
    public static final String name = "Supersonic";

    // active properties
    private boolean isRewarded;
    /**
     * The activity most recently passed to IronSource.onResume or init; loadAd compares against
     * it, and resumedAfterAdDisplay resumes with it.
     */
    private Activity lastActivity;
    /**
     * Set from each loadAd's parameters; displayAd shows exactly this placement.
     */
    private String placementName;
    /**
     * Created in init on the main looper. Callbacks that post through it assume init already ran
     * with the plugin present.
     */
    private Handler handler;
    // feedback from the provider in regard to status
    private boolean cachedIsRewardedVideoAvailable;
    private boolean isShowing;
    // init flags
    private static boolean initialized = false;
    /**
     * Static and split by mode, so one interstitial adapter and one rewarded adapter can each
     * register as the SDK's listener once per process.
     */
    private static boolean rewardedInitialized = false;
    //Reflection helper property that denotes whether this plugin is available to be used or not.
    public static boolean pluginAvailable = false;


    static {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            pluginAvailable = true;
        }
        catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    @Override
    public void displayAd()
    {
        if(!isAdAvailable())
        {
            onAdFailedToDisplay();
            return;
        }
        // Set before the show call, so any loadAd made while the ad is on screen is ignored until
        // a close or show-failure callback clears the flag.
        isShowing = true;
        if (isRewarded)
        {
            IronSource.showRewardedVideo(placementName);
        }
        else
        {
            IronSource.showInterstitial(placementName);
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
        return pluginAvailable ? IronSourceUtils.getSDKVersion() : null;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        if (pluginAvailable)
        {
            handler = new Handler(Looper.getMainLooper());
            lastActivity = activity;
            // parseBoolean returns false for a missing value, so an absent isRewarded means
            // interstitial mode.
            isRewarded = Boolean.parseBoolean(additionalParams.get("isRewarded"));
            String appKey = additionalParams.get("supersonic_app_key");
            if (appKey == null)
            {
                // A missing app key is reported as a load failure straight from init, and the SDK
                // is not initialized.
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            }
            else
            {
                // The user id is set from the advertiser id before IronSource.init runs.
                IronSource.setUserId(IronSource.getAdvertiserId(activity));
                IronSource.init(activity, appKey);
                // Class-level lock. Only the first instance of each mode to get here becomes the
                // SDK listener, and later instances of that mode register nothing.
                synchronized (getClass())
                {
                    if (isRewarded && !rewardedInitialized)
                    {
                        rewardedInitialized = true;
                        IronSource.setRewardedVideoListener(this);
                    }
                    else if (!isRewarded && !initialized)
                    {
                        initialized = true;
                        IronSource.setInterstitialListener(this);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAdAvailable()
    {
        boolean isAdAvailable = false;
        if (isRewarded && rewardedInitialized)
        {
            // Short-circuit: a cached true skips the SDK query, and otherwise the query result is
            // stored. For example, with the cache false and the SDK returning true, the cache
            // becomes true and stays true until the ad closes.
            isAdAvailable = cachedIsRewardedVideoAvailable || (cachedIsRewardedVideoAvailable = IronSource.isRewardedVideoAvailable());
        }
        else if (!isRewarded && initialized)
        {
            // initialized is set only by an interstitial-mode init, so before that this always
            // reports false.
            isAdAvailable = IronSource.isInterstitialReady();
        }
        return isAdAvailable;
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        // The flag is re-read on every load, so the loadAd parameters override the mode chosen in
        // init.
        isRewarded = Boolean.parseBoolean(additionalParams.get("isRewarded"));
        placementName = additionalParams.get("supersonic_placement_name");
        if (!isShowing)
        {
            if (placementName == null)
            {
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            }
            else
            {
                // Comparing by reference means onResume runs only when a different activity
                // instance calls loadAd.
                if (lastActivity != activity)
                {
                    // need to call onResume when the new activity is on top of the stack
                    lastActivity = activity;
                    IronSource.onResume(activity);
                }

                if (isRewarded)
                {
                    // Rewarded videos are never requested explicitly. A cached availability is
                    // reported as loaded right away; otherwise the load is reported later, when
                    // onRewardedVideoAvailabilityChanged signals true.
                    if (cachedIsRewardedVideoAvailable)
                    {
                        // this is immediate load callback
                        onAdLoaded();
                    }
                }
                else
                {
                    IronSource.loadInterstitial();
                }
            }
        }
    }

    @Override
    public void onInterstitialAdClicked()
    {
        onAdClicked();
    }

    @Override
    public void onInterstitialAdClosed()
    {
        // Cleared on the callback thread before the post, so a loadAd that runs before the posted
        // reports is already accepted.
        isShowing = false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Interstitial dismissal is reported as completed and then closed, in that order,
                // on the main thread.
                onAdCompleted();
                onAdClosed();
            }
        });
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error)
    {
        // Groups the SDK's numeric error codes into three load errors; each listed code is handled
        // explicitly.
        switch (error.getErrorCode())
        {
            case 501:
            case 505:
            case 506:
                onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
                break;

            case 508:
            case 510:
            case 520:
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                break;

            case 509:
            case 524:
                onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                break;
        }
    }

    /**
     * Display is reported from onInterstitialAdShowSucceeded instead, so this callback has nothing
     * to report.
     */
    @Override
    public void onInterstitialAdOpened()
    {
    }

    @Override
    public void onInterstitialAdReady()
    {
        onAdLoaded();
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error)
    {
        isShowing = false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onAdFailedToDisplay();
            }
        });

    }

    @Override
    public void onInterstitialAdShowSucceeded()
    {
        onAdDisplayed();
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        isShowing = false;
        // The shown video is used up, so the cache is cleared; the next availability has to come
        // from the SDK again.
        cachedIsRewardedVideoAvailable = false;
        handler.post(new Runnable()
        {
                @Override
                public void run()
            {
                // A rewarded close reports only closed; completion and the reward arrive through
                // the ended and rewarded callbacks.
                onAdClosed();
            }
        });
    }

    @Override
    public void onRewardedVideoAdEnded()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onAdCompleted();
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
    }

    @Override
    public void onRewardedVideoAdRewarded(final Placement placement)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The placement argument is not read; every reward becomes the same inherited
                // report.
                onRewardedVideoCompleted();
            }
        });
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error)
    {
        isShowing = false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onAdFailedToDisplay();
            }
        });
    }

    @Override
    public void onRewardedVideoAdStarted()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
        {
            onAdDisplayed();
        }
        });
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available)
    {
        // A false value clears the cache without any report; only a change to true is reported as
        // a load.
        cachedIsRewardedVideoAvailable = available;
        if(available)
        {
            onAdLoaded();
        }
    }

    @Override
    public void resumedAfterAdDisplay()
    {
        // Resumes the SDK with the activity that last loaded or initialized this adapter.
        IronSource.onResume(lastActivity);
    }
}
