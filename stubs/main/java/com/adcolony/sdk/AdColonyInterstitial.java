// Stand-in for the AdColony SDK's filled interstitial: plays once (opened, rewarded, closed), then expires.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    public void show() {
        if (expired) {
            return;
        }
        expired = true;
        // Opened, reward and closed fire together at once with nothing played, unlike the SDK,
        // where playback comes in between.
        AdColony.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                if (AdColony.rewardListener != null) {
                    AdColony.rewardListener.onReward(new AdColonyReward());
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
    }
}
