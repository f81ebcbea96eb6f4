/*
 * Adapts the Unity Ads SDK to the NetworkWrapper interface for one placement per adapter, either
 * rewarded or not. init parses the app id and placement id from the parameters. For the first
 * instance with a valid app id, it also writes mediation metadata and initializes the SDK once per
 * process. loadAd does not request an ad: it reports the placement's current state right away, and
 * readiness that comes later arrives through onUnityAdsReady. loadAd and displayAd each register
 * this adapter with UnityAds.setListener before acting, and adsShown counts ad starts and is sent
 * as the metadata ordinal before each show.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;

/**
 * Interstitial Ad Manager.
 * This class serves as a wrapper for the ad provider SDK, as well as implements the framework interface NetworkWrapper to make it available to the framework.
 */
public class UnityAdsAdAdapter extends NetworkWrapper implements IUnityAdsListener
{
    public static final String name = "UnityAds";
    /**
     * Static and guarded by the class lock in init, so the SDK is initialized by only one adapter
     * instance per process.
     */
    private static boolean initialized = false;

    public static boolean pluginAvailable = false;

    /**
     * Reset to zero in init and incremented on each ad start, so each show sends the number of ads
     * this adapter has already started.
     */
    private int adsShown;
    private Activity currentActivity;
    private boolean isRewarded;
    /**
     * Stays null unless init parses a numeric id. A null id means this instance never initializes
     * the SDK.
     */
    private String unityAdsAppId;
    private String placementId;

    static {
        try {
            Class.forName("com.unity3d.ads.UnityAds");
            pluginAvailable = true;
        }
        catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    public UnityAdsAdAdapter()
    {
        unityAdsAppId = null;
    }

    @Override
    public void displayAd()
    {
        if (!isAdAvailable())
        {
            onAdFailedToDisplay();
        }
        else
        {
            MediationMetaData meta = new MediationMetaData(currentActivity);
            // For example, after two ads have started, this show is tagged with ordinal 2.
            meta.setOrdinal(adsShown);
            meta.commit();
            UnityAds.setListener(this);
            UnityAds.show(currentActivity, placementId);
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
        return pluginAvailable ? UnityAds.getVersion() : null;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        if(pluginAvailable) {
            adsShown = 0;
            currentActivity = activity;
            // The app id is optional. If it is missing or empty, unityAdsAppId stays null and the
            // adapter can still serve its placement once another instance has initialized the SDK.
            if ((additionalParams.get("applifier_id") != null) && (additionalParams.get("applifier_id").length() > 0))
            {
                String unityId = additionalParams.get("applifier_id");
                try {
                    // The round-trip through int normalizes the id, so "0123" becomes "123".
                    // Non-numeric or out-of-int-range values throw and are caught, and init
                    // returns before the placement id is read.
                    unityAdsAppId = Integer.toString(Integer.parseInt(unityId));
                } catch (Exception e) {
                    logError("Could not parse id: " + unityId);
                    return;
                }
            }

            placementId = additionalParams.get("applifier_zone_id");
            // Without a placement the error is only logged: isRewarded is not read and the SDK is
            // not initialized by this call.
            if (placementId == null || placementId.length() == 0)
            {
                logError("Could not parse zone id: " + placementId);
            }
            else
            {
                isRewarded = Boolean.parseBoolean(additionalParams.get("isRewarded"));

                // Only the first instance with an app id to reach here initializes the SDK, and the
                // metadata carries that instance's SDK version.
                synchronized (getClass())
                {
                    if (!initialized && unityAdsAppId != null)
                    {
                        initialized = true;

                        // This instance's SDK version is recorded in the mediation metadata, which
                        // is committed before UnityAds.initialize.
                        String fuseSdkVersion = additionalParams.get("fuse_sdk_version");
                        // Set meta data
                        MediationMetaData meta = new MediationMetaData(currentActivity);
                        meta.setName("PeltabexMediation");
                        meta.setVersion(fuseSdkVersion);
                        meta.commit();

                        // This adapter is passed as the initial listener, and the final argument
                        // turns test mode off.
                        UnityAds.initialize(currentActivity, unityAdsAppId, this, false);
                        UnityAds.setDebugMode(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAdAvailable()
    {
        // Uses the static flag, so an instance whose own app id was missing still reports ads once
        // any other instance has initialized the SDK.
        return initialized && UnityAds.isReady(placementId);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> additionalParams)
    {
        currentActivity = activity;
        UnityAds.setListener(this);

        // Maps the current state straight to a report: READY becomes loaded, NOT_AVAILABLE and
        // NO_FILL become no fill, and DISABLED becomes load not started. Any other state produces
        // no report here.
        UnityAds.PlacementState state = UnityAds.getPlacementState(placementId);
        switch (state) {
            case READY:
                onAdLoaded();
                break;

            case NOT_AVAILABLE:
                log("Ad not available for placement " + placementId);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                break;

            case DISABLED:
                logError("Could not load disabled placement " + placementId);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_LOAD_NOT_STARTED);
                break;

            case NO_FILL:
                log("No fill for placement " + placementId);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                break;
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String msg)
    {
        // Init, argument and internal errors become load failures, player and show errors become
        // display failures, and any unlisted error becomes PROVIDER_UNDEFINED.
        switch (unityAdsError) {
            case NOT_INITIALIZED:
            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
                logError("Init error: " + msg);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                break;

            case INVALID_ARGUMENT:
                logError("Invalid arguments: " + msg);
                onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
                break;

            case VIDEO_PLAYER_ERROR:
            case SHOW_ERROR:
                logError("Display error: " + msg);
                onAdFailedToDisplay();
                break;

            case AD_BLOCKER_DETECTED:
            case FILE_IO_ERROR:
            case DEVICE_ID_ERROR:
            case INTERNAL_ERROR:
                logError("Error: " + msg);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                break;

            default:
                logError("Unknown error: " + msg);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_UNDEFINED);
                break;
        }
    }

    @Override
    public void onUnityAdsFinish(String zone, UnityAds.FinishState finishState)
    {
        // SKIPPED is reported as skipped. COMPLETED is reported as completed, plus a reward in
        // rewarded mode. ERROR or any other state is reported as a display failure.
        switch (finishState) {
            case SKIPPED:
                onAdSkipped();
                break;

            case COMPLETED:
                onAdCompleted();
                if (isRewarded)
                {
                    onRewardedVideoCompleted();
                }
                break;

            case ERROR:
            default:
            onAdFailedToDisplay();
        }
        // Reached after every branch, so closed is reported even after an error or a skip.
        onAdClosed();
    }

    @Override
    public void onUnityAdsReady(String zone)
    {
            // Other placements of the app become ready too; only this adapter's placement is a load.
            if (zone.equals(placementId))
            {
                onAdLoaded();
            }
    }

    @Override
    public void onUnityAdsStart(String zoneId)
    {
        // Counted before the display is reported, so the next show's ordinal already includes this
        // start.
        adsShown++;
        onAdDisplayed();
    }
}
