/*
 * Connects the Vungle publisher SDK to the mediation callbacks inherited from NetworkWrapper. A
 * static check at class load records whether the SDK classes are present, and the entry points
 * that touch the SDK do nothing, return null or return false when they are absent. init must run
 * first: it builds the ad config, initializes the SDK once per process and registers this instance
 * as an SDK event listener. SDK events are posted to the main looper, where two instance flags are
 * read and written. currentlyDisplaying lets an instance act only on events for an ad it started.
 * hasAdAvailabilityBeenReported limits onAdLoaded to one call per availability cycle.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;

/**
 * An adapter for Vungle.
 */
public class VungleAdAdapter extends NetworkWrapper implements EventListener
{
    /**
     * Returned by getName.
     */
    public static final String name = "Vungle";

    /**
     * Written by the static block below, and cleared process-wide if SDK initialization throws a
     * non-Exception Throwable; being static, that disables every instance.
     */
    public static boolean pluginAvailable = false;

    /**
     * VungleAdAdapter has a static dependency on the network for which it has an adapter.
     * Attempt to load a pre-defined class name to determine whether or not the network is available.
     */
    static
    {
        try
        {
            // Loading the class by name only checks that it is present; ClassNotFoundException
            // means the SDK is not on the classpath.
            Class.forName("com.vungle.publisher.VunglePub");
            pluginAvailable = true;
        }
        catch (ClassNotFoundException e)
        {
            pluginAvailable = false;
        }
    }

    // Only initialize Vungle once.
    private static boolean initialized = false;

    private Handler mainThread;

    private VunglePub vungle;
    private AdConfig vungleAdConfig;

    /**
     * True only between a playAd call that did not throw and the next onAdEnd or onAdUnavailable;
     * the SDK callbacks ignore events while it is false.
     */
    private boolean currentlyDisplaying = false;
    /**
     * Read from adapterInfo in init; it sets the incentivized flag on the config and decides
     * whether a completed view also fires onRewardedVideoCompleted.
     */
    private boolean isRewarded;
    /**
     * Ensures onAdLoaded fires once per availability cycle, whether it is noticed by polling
     * isAdAvailable or by onAdPlayableChanged; cleared when a displayed ad ends or fails to play.
     */
    private boolean hasAdAvailabilityBeenReported = false;

    private static final String sdkVersion = "4.0.3";

    public VungleAdAdapter() { }

    @Override
    public void displayAd()
    {
        if(pluginAvailable)
        {
            // isAdAvailable may itself fire onAdLoaded first, if this availability was not
            // reported yet.
            if(!isAdAvailable())
            {
                onAdFailedToDisplay();
                return;
            }

            try
            {
                vungle.playAd(vungleAdConfig);
            }
            catch(Exception e)
            {
                logError("Exception thrown while trying to play Vungle Ad.", e);
                // Cleared so the next playable state is reported as a new load.
                hasAdAvailabilityBeenReported = false;
                onAdFailedToDisplay();
                return;
            }

            // Set only after playAd returns without throwing; the posted onAdStart, onAdEnd and
            // onAdUnavailable handlers read it.
            currentlyDisplaying = true;
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getSdkVersion() {
        if(pluginAvailable)
        {
            // For example, "VungleDroid/4.0.3".
            return "VungleDroid/" + sdkVersion;
        }
        else
        {
            return null;
        }
    }

    @Override
    public void init(@NonNull final Activity activity, @NonNull final HashMap<String, String> adapterInfo)
    {
        if(pluginAvailable)
        {
            mainThread = new Handler(Looper.getMainLooper());

            vungleAdConfig = new AdConfig();

            // parseBoolean gives false for a missing key or any value other than "true" ignoring
            // case, so a missing key means a non-rewarded ad.
            isRewarded = Boolean.parseBoolean(adapterInfo.get("isRewarded"));

            vungleAdConfig.setIncentivized(isRewarded);

            String vungleId = adapterInfo.get("vungle_id");
            // Without vungle_id, vungle stays null: isAdAvailable returns false,
            // resumedAfterAdDisplay does nothing, and no failure is reported here.
            if(null != vungleId)
            {
                vungle = VunglePub.getInstance();
                // Locking the class object guards the static initialized flag, so several
                // instances calling init at once initialize the SDK a single time.
                synchronized(getClass())
                {
                    if(!initialized)
                    {
                        try
                        {
                            vungle.init(activity, vungleId);
                        }
                        catch(Exception e)
                        {
                            // An ordinary exception reports a load failure but leaves initialized
                            // false, so a later init call tries again.
                            logError("Exception thrown while trying to initialize Vungle.", e);
                            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                            return;
                        }
                        catch(Throwable e)
                        {
                            // Any other Throwable, such as an Error, disables the adapter for the
                            // whole process through the static flag.
                            pluginAvailable = false;
                            logError("Critical error while trying to initialize Vungle. Disabling VungleAdAdapter.", e);
                            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                            return;
                        }

                        initialized = true;
                    }
                }
                // Each instance registers itself, even when another instance initialized the SDK,
                // so each one receives the SDK events and filters them with currentlyDisplaying.
                vungle.addEventListeners(this);
            }
        }
    }

    @Override
    public boolean isAdAvailable()
    {
        boolean isPlayable = false;

        if(pluginAvailable)
        {
            if(vungle != null && vungle.isAdPlayable())
            {
                isPlayable = true;
            }

            // Polling and onAdPlayableChanged share this flag, so onAdLoaded fires once until a
            // display ends or fails and clears it.
            if(isPlayable && !hasAdAvailabilityBeenReported)
            {
                hasAdAvailabilityBeenReported = true;
                onAdLoaded();
            }
        }

        return isPlayable;
    }

    @Override
    public void loadAd(@NonNull final Activity activity, @NonNull final HashMap<String, String> adapterInfo)
    {
        // Once the SDK is initialized this does nothing; availability surfaces later through
        // isAdAvailable or onAdPlayableChanged.
        if(pluginAvailable && !initialized)
        {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        }
    }

    @Override
    public void onAdEnd(final boolean wasSuccessfulView, final boolean wasClicked)
    {
        // mainThread is created in init, so this callback relies on init having run first.
        mainThread.post(new Runnable()
        {
            public void run()
            {
                if(currentlyDisplaying)
                {
                    hasAdAvailabilityBeenReported = false;
                    currentlyDisplaying = false;
                    // Callbacks fire in a fixed order: clicked, then completed and rewarded on a
                    // successful view, then closed.
                    if(wasClicked)
                    {
                        onAdClicked();
                    }
                    if(wasSuccessfulView)
                    {
                        onAdCompleted();
                        if(isRewarded)
                        {
                            onRewardedVideoCompleted();
                        }
                    }

                    onAdClosed();
                }
            }
        });
    }

    @Override
    public void onAdPlayableChanged(final boolean isAdPlayable) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Only a change to playable counts; a change to not playable does not clear the
                // flag.
                if (isAdPlayable && !hasAdAvailabilityBeenReported)
                {
                    hasAdAvailabilityBeenReported = true;
                    onAdLoaded();
                }
            }
        });
    }

    @Override
    public void onAdStart()
    {
        mainThread.post(new Runnable()
        {
            public void run()
            {
                // onAdDisplayed is sent only for an ad this instance started through displayAd.
                if(currentlyDisplaying)
                {
                    onAdDisplayed();
                }
            }
        });
    }

    @Override
    public void onAdUnavailable(String unavailableReason)
    {
        mainThread.post(new Runnable()
        {
            public void run()
            {
                // Clearing both flags lets a later display attempt and a later availability report
                // go through.
                if(currentlyDisplaying)
                {
                    hasAdAvailabilityBeenReported = false;
                    onAdFailedToDisplay();
                    currentlyDisplaying = false;
                }
            }
        });
    }

    @Override
    public void onVideoView(final boolean wasSuccessfulView, final int watchedDuration, final int totalDuration) { }

    @Override
    public void resumedAfterAdDisplay()
    {
        if(null != vungle)
        {
            // Passes the host's resume on to the SDK, but only once init has obtained the
            // instance.
            vungle.onResume();
        }
    }
}
