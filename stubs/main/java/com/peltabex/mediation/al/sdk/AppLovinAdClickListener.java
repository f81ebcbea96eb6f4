// Stand-in for the AppLovin SDK's listener for clicks.
package com.peltabex.mediation.al.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
