// Stand-in for the AppLovin SDK's ad.
package com.peltabex.mediation.al.sdk;

public interface AppLovinAd {
    boolean isVideoAd();
}
