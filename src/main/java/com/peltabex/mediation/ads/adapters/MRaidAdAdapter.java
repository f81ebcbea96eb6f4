/*
 * Loads by copying the ad body's script, base URL, background color, reward flag and reward timer
 * from the load parameters, then reports loaded at once. A display consumes the loaded state and
 * hands the script to an MRAID interstitial, and that interstitial's callbacks on this object
 * report shown, clicked and closed. Whether the reward is earned is decided on hide, from how long
 * the creative stayed on screen.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;
import com.peltabex.mediation.mraid.MRAIDNativeFeatureListener;

import java.util.HashMap;

/**
 * The SDK's own rich-media ad: the HTML creative of its ad body's script, shown in an
 * {@link MRAIDInterstitial}. Each ad body is shown once; the next display needs a new body.
 */
public class MRaidAdAdapter extends NetworkWrapperFuseInternal
        implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {

    public static final String name = "MRaid";

    @NonNull
    private final MRaidInterstitialFactory mInterstitialFactory = new MRaidInterstitialFactory();
    private String mScript;
    private String mBaseUrl;
    private int mBackgroundColor;
    private boolean mLoaded;
    private boolean mRewarded;
    private long mRewardTimerMs;
    private long mShownAt;

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        // Without a script, the load ends as no fill.
        if (!verifyParameters(config)) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            return;
        }
        mScript = config.get("script");
        mBaseUrl = config.get("baseUrl");
        // backgroundColor and rewardTimer must be decimal integers, because a missing or malformed
        // value makes parseInt throw NumberFormatException.
        mBackgroundColor = Integer.parseInt(config.get("backgroundColor"));
        mRewarded = Boolean.parseBoolean(config.get("isRewarded"));
        // The timer arrives in seconds, so 30 becomes 30000 ms.
        mRewardTimerMs = 1000L * Integer.parseInt(config.get("rewardTimer"));
        mLoaded = true;
        onAdLoaded();
    }

    @Override
    public boolean isAdAvailable() {
        return mLoaded;
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }
        // Cleared before the interstitial is created, so a second display fails until the next
        // load, as does a display after the creative failed to load.
        mLoaded = false;
        mInterstitialFactory.createInterstitial(getDisplayActivity(), mBaseUrl, mScript, mBackgroundColor, null, this, this);
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        return !TextUtils.isEmpty(parameters.get("script"));
    }

    //region MRAID callbacks

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        mraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        onAdFailedToDisplay();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        // elapsedRealtime is monotonic, so changing the wall clock does not shorten or stretch the
        // measured viewing time.
        mShownAt = SystemClock.elapsedRealtime();
        onAdDisplayed();
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // A rewarded provider's ad earns its reward once shown for the provider's reward timer.
        if (mRewarded && SystemClock.elapsedRealtime() - mShownAt >= mRewardTimerMs) {
            // With a 30 s timer, hiding at 29500 ms gives no reward and hiding at 30000 ms gives
            // one. The close is reported either way, after any reward.
            onRewardedVideoCompleted();
        }
        onAdClosed();
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // The click is reported before the URL is passed on.
        onAdClicked();
        onOpenMRaidUrl(url);
    }

    //endregion
}
