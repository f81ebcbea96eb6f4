// Stand-in for the AppLovin SDK's ad service: hands out a static interstitial when asked; none
// (error 204) when a test sets AppLovinSdk.noFill.
package com.peltabex.mediation.al.sdk;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.al.impl.sdk.AppLovinAdImpl;

public class AppLovinAdService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        load(false, listener);
    }

    /** Posts the result of a request for a video or a static ad. */
    public void load(final boolean video, final AppLovinAdLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppLovinSdk.noFill) {
                    listener.failedToReceiveAd(204);
                } else {
                    listener.adReceived(new AppLovinAdImpl(video));
                }
            }
        });
    }
}
