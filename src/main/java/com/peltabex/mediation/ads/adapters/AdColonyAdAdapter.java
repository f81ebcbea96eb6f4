/*
 * Wraps the AdColony SDK as a NetworkWrapper. The static block detects whether the SDK classes are
 * present. init configures AdColony from the app ID and the comma-separated zone IDs, doing so
 * only on the first init call across all instances. loadAd requests an interstitial for one zone,
 * and displayAd shows the filled ad. Interstitial events from the anonymous listener, and rewards
 * from onReward, are turned into the wrapper's onAd callbacks.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;

public class AdColonyAdAdapter extends NetworkWrapper implements AdColonyRewardListener {
            
    /** Tag for logging. */
    private static final String TAG = "AdColonyAdAdapter";

    public static final String name = "AdColony";

    private static AdColonyAdAdapter rewardedInstance;
    
    /** Whether AdColony SDK is available. */
    public static boolean pluginAvailable;
    
    /** Whether AdColony has been initialized. */
    private static boolean networkInitialized = false;
    
    /** Loaded ad. */
    private AdColonyInterstitial ad;
    
    /** Rewarded ad. */
    private boolean isRewarded;
    
    /** AdColony Zone. */
    private String adColonyZone;
    
    /** Static Initializer. */
    static {
        try {
            // Probes for the SDK class by name, so the adapter can be loaded when the SDK is
            // absent. pluginAvailable then gates init and getSdkVersion.
            Class.forName("com.adcolony.sdk.AdColony");
            pluginAvailable = true;
        } catch(ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }    
    
    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            if (isRewarded) {
                // AdColony holds a single global reward listener, so a rewarded instance registers
                // itself just before showing. onReward then reports completion to whichever
                // instance registered last.
                AdColony.setRewardListener(this);
            }
            ad.show();
        }
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return pluginAvailable ? AdColony.getSDKVersion() : null;
    }

    @Override
    public void init(@NonNull Activity context, @NonNull HashMap<String, String> config) {
        if (pluginAvailable) {
            // Whether this placement is rewarded.
            isRewarded = Boolean.parseBoolean(config.get("isRewarded"));
            // The static flag means configuration runs only once for all adapter instances; later
            // init calls only read isRewarded.
            if (networkInitialized == false) {
                networkInitialized = true;
                // Configure AdColony with the app id and zone ids.
                AdColonyAppOptions options  = new AdColonyAppOptions();
                String zoneIdCollection = config.get("adcolony_zone_ids");
                String appId = config.get("adcolony_app_id");
                options.setOriginStore("google");
                // The zone list is split at commas, so "z1,z2" configures two zones.
                AdColony.configure(context, options, appId, zoneIdCollection.split(","));
            }
        }
    }
    
    @Override
    public boolean isAdAvailable() {
        // An ad counts as available only while one has been filled and the SDK does not report it
        // expired.
        return (ad != null && !ad.isExpired());
    }
    
    @Override
    public void loadAd(@NonNull Activity context, @NonNull HashMap<String, String> config) {
        adColonyZone = config.get("adcolony_zone_id");
        
        // A missing zone ID fails at once with an adapter error. An unexpired ad that is already
        // held is reported as loaded again without a new request.
        if (adColonyZone == null) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        } else if (isAdAvailable()) {
            onAdLoaded();
        } else {
            // A false return is reported as invalid parameters. Otherwise the result arrives later
            // through the listener below.
            if (!AdColony.requestInterstitial(adColonyZone, adColonyInterstitialListener)) {
                onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
            }
        }
    }
    
    /**
     * Maps interstitial events onto the wrapper callbacks. The ad is stored only in
     * onRequestFilled, so isAdAvailable stays false until a request fills.
     */
    private AdColonyInterstitialListener adColonyInterstitialListener = new AdColonyInterstitialListener() {

        @Override
        public void onClicked(AdColonyInterstitial interstitial) {
            onAdClicked();
        }

        
        @Override
        public void onClosed(AdColonyInterstitial interstitial) {
           onAdClosed();
        }

        @Override
        public void onOpened(AdColonyInterstitial interstitial) {
            onAdDisplayed();
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyAd) {
            ad = adColonyAd;
            onAdLoaded();
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
        }
    };

    @Override
    public void onReward(AdColonyReward reward) {
        onRewardedVideoCompleted();
    }
}
