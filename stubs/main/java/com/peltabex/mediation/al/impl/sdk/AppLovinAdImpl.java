// Stand-in for the AppLovin SDK's ad: a video or a static ad.
package com.peltabex.mediation.al.impl.sdk;

import com.peltabex.mediation.al.sdk.AppLovinAd;

public class AppLovinAdImpl implements AppLovinAd {
    private final boolean video;

    public AppLovinAdImpl(boolean video) {
        this.video = video;
    }

    @Override
    public boolean isVideoAd() {
        return video;
    }
}
