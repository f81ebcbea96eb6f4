// Stand-in for the AppLovin SDK's listener for display and hide events.
package com.peltabex.mediation.al.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
