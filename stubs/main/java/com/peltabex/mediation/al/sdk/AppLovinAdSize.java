// Stand-in for the AppLovin SDK's ad sizes: only the full screen interstitial.
package com.peltabex.mediation.al.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
