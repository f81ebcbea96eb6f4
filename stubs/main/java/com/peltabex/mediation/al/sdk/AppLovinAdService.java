// Stand-in for the AppLovin SDK's ad service: hands out a static interstitial when asked.
package com.peltabex.mediation.al.sdk;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.al.impl.sdk.AppLovinAdImpl;

public class AppLovinAdService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Never fails, and size is ignored.
     */
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.adReceived(new AppLovinAdImpl(false));
            }
        });
    }
}
