/*
 * Hosts the full-screen display of an AppLovinAdAdapter's ad. The adapter starts it with an intent
 * carrying its instance ID and placement ID. onCreate looks the adapter up through
 * AppLovinAdAdapter.getInstance and fetches its ad, finishing at once if either is missing.
 * onResume then shows the ad a single time. The activity registers itself as every SDK listener
 * and forwards each click, display, hide, reward and playback callback unchanged to that adapter;
 * the hide callback also finishes the activity.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

import com.peltabex.mediation.al.adview.AppLovinIncentivizedInterstitial;
import com.peltabex.mediation.al.adview.AppLovinInterstitialAd;
import com.peltabex.mediation.al.adview.AppLovinInterstitialAdDialog;
import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdClickListener;
import com.peltabex.mediation.al.sdk.AppLovinAdDisplayListener;
import com.peltabex.mediation.al.sdk.AppLovinAdRewardListener;
import com.peltabex.mediation.al.sdk.AppLovinAdVideoPlaybackListener;
import com.peltabex.mediation.log.FuseLog;

import java.util.Map;

/**
 * Entry point for displaying full screen AppLovin ads.
 */
public class ALActivity extends Activity implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
    private static final String TAG = "ALActivity";

    /**
     * Holds whatever provider.getAd returned: an AppLovinIncentivizedInterstitial for a rewarded
     * adapter, otherwise an AppLovinAd. displayAd picks its show path from the runtime type of
     * this value.
     */
    private Object genericAd;

    /**
     * Set after the first onResume so that later resumes of this activity do not show the ad a
     * second time.
     */
    private boolean hasDisplayedAd;

    /**
     * The Applovin Adapter descendant that created the ALActivity.
     */
    private AppLovinAdAdapter provider;

    /**
     * Placement that was passed when an ad was requested.
     */
    private String placementId;

    private Handler handler;

    @Override
    public void adClicked(AppLovinAd ad) {
        provider.adClicked(ad);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        provider.adDisplayed(ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        provider.adHidden(ad);
        // Skips finish when the activity is already finishing, for example after onCreate aborted.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Displays the ad.
     */
    public void displayAd() {
        // The rewarded path needs both the adapter flag and the incentivized type. The activity is
        // passed as every listener argument, so all SDK callbacks arrive here and are forwarded to
        // the adapter.
        if (provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial) {
            AppLovinIncentivizedInterstitial incentivizedInterstitial = (AppLovinIncentivizedInterstitial) genericAd;
            if (placementId != null) {
                // The placement-aware overload is used only when the intent carried a placement
                // ID.
                incentivizedInterstitial.show(this, placementId, this, this, this, this);
            } else {
                incentivizedInterstitial.show(this, this, this, this, this);
            }
        } else if (genericAd instanceof AppLovinAd) {
            AppLovinAd ad = (AppLovinAd) genericAd;
            // Non-rewarded ads are shown through an interstitial dialog built from the adapter's
            // SDK instance. The listeners are set before showAndRender is called.
            AppLovinInterstitialAdDialog inter = AppLovinInterstitialAd.create(provider.appLovin, this);
            inter.setAdClickListener(this);
            inter.setAdDisplayListener(this);
            inter.setAdVideoPlaybackListener(this);
            if (placementId != null) {
                inter.showAndRender(ad, placementId);
            } else {
                inter.showAndRender(ad);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window paints no background of its own, so only the ad's UI is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Intent intent = getIntent();
        // A missing extra falls back to -1, and that key is then looked up in the adapter registry
        // like any other.
        int instanceID = intent.getIntExtra(AppLovinAdAdapter.INSTANCE_ID, -1);
        placementId = intent.getStringExtra(AppLovinAdAdapter.PLACEMENT_ID);
        provider = AppLovinAdAdapter.getInstance(instanceID);

        if (provider == null) {
            FuseLog.e(TAG, "AppLovin ad provider instance not available, aborting");
            finish();
        } else {
            genericAd = provider.getAd();
            // Aborts when the adapter holds no ad, or when it holds a rewarded interstitial that
            // reports it is not ready to display.
            if (genericAd == null || (provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial
                    && !((AppLovinIncentivizedInterstitial) genericAd).isAdReadyToDisplay())) {
                FuseLog.e(TAG, "Ad not available, aborting");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasDisplayedAd) {
            displayAd();
            hasDisplayedAd = true;
        }
    }

    // AppLovinAdRewardListener
    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
        // Reward outcomes go straight to the adapter, which only logs them; the reward itself is
        // granted from videoPlaybackEnded.
        provider.userDeclinedToViewAd(ad);
    }

    @Override
    public void userOverQuota(AppLovinAd ad, Map response) {
        provider.userOverQuota(ad, response);
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map response) {
        provider.userRewardRejected(ad, response);
    }

    @Override
    public void userRewardVerified(AppLovinAd ad, Map response) {
        provider.userRewardVerified(ad, response);
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {
        provider.validationRequestFailed(ad, errorCode);
    }

    // AppLovinAdVideoPlaybackListener

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        provider.videoPlaybackBegan(ad);
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        // The adapter turns this event into a completion (plus a rewarded completion) or a skip,
        // depending on fullyWatched.
        provider.videoPlaybackEnded(ad, percentViewed, fullyWatched);
    }
}
