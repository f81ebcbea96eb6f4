// Stand-in for the AppLovin SDK's interstitial dialog: plays the ad it is given (displayed, video
// played through if it is one, hidden) to the listeners set on it.
package com.peltabex.mediation.al.adview;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdClickListener;
import com.peltabex.mediation.al.sdk.AppLovinAdDisplayListener;
import com.peltabex.mediation.al.sdk.AppLovinAdRewardListener;
import com.peltabex.mediation.al.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;

public class AppLovinInterstitialAdDialog {
    static final Handler handler = new Handler(Looper.getMainLooper());

    private AppLovinAdClickListener clickListener;
    AppLovinAdDisplayListener displayListener;
    AppLovinAdVideoPlaybackListener videoPlaybackListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoPlaybackListener = listener;
    }

    /** The click listener, read by the full screen activity's click forwarder. */
    AppLovinAdClickListener getAdClickListener() {
        return clickListener;
    }

    public void showAndRender(AppLovinAd ad) {
        play(ad, displayListener, videoPlaybackListener, null);
    }

    public void showAndRender(AppLovinAd ad, String placement) {
        play(ad, displayListener, videoPlaybackListener, null);
    }

    /** Plays an ad to its listeners; a rewarded one is verified once its video was watched through. */
    static void play(final AppLovinAd ad, final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdVideoPlaybackListener videoListener, final AppLovinAdRewardListener rewardListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                if (ad.isVideoAd() && videoListener != null) {
                    videoListener.videoPlaybackBegan(ad);
                    videoListener.videoPlaybackEnded(ad, 100, true);
                }
                if (rewardListener != null) {
                    rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                }
                displayListener.adHidden(ad);
            }
        });
    }
}
