// Stand-in for the AppLovin SDK's listener for load results.
package com.peltabex.mediation.al.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
