// Stand-in for the AppLovin SDK's incentivized interstitial: preloads a video ad and plays it once,
// with its reward verified.
package com.peltabex.mediation.al.adview;

import android.app.Activity;
import android.content.Context;

import com.peltabex.mediation.al.impl.sdk.AppLovinAdImpl;
import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdClickListener;
import com.peltabex.mediation.al.sdk.AppLovinAdDisplayListener;
import com.peltabex.mediation.al.sdk.AppLovinAdLoadListener;
import com.peltabex.mediation.al.sdk.AppLovinAdRewardListener;
import com.peltabex.mediation.al.sdk.AppLovinAdVideoPlaybackListener;

/**
 * Preloading never fails and a shown ad's reward is verified without any server check, where the
 * AppLovin SDK validates it and may call userRewardRejected or userOverQuota.
 */
public class AppLovinIncentivizedInterstitial {
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        AppLovinInterstitialAdDialog.handler.post(new Runnable() {
            @Override
            public void run() {
                ad = new AppLovinAdImpl(true);
                listener.adReceived(ad);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        show(activity, null, rewardListener, videoListener, displayListener, clickListener);
    }

    public void show(Activity activity, String placement, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener videoListener, AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        ad = null;
        AppLovinInterstitialAdDialog.play(shown, displayListener, videoListener, rewardListener);
    }
}
