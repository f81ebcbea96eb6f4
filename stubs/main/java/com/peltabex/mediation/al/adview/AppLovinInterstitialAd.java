// Stand-in for the AppLovin SDK's interstitial factory.
package com.peltabex.mediation.al.adview;

import android.content.Context;

import com.peltabex.mediation.al.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
