/*
 * Builds MRAIDInterstitial objects, passing every other argument straight through. PrerollFactory
 * and PostRollFactory hold an instance of it and hand it to the Preroll and Postroll they create.
 */
package com.peltabex.mediation.ads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;
import com.peltabex.mediation.mraid.MRAIDNativeFeatureListener;

public class MRaidInterstitialFactory
{
    /**
     * Returns a new interstitial on each call; nothing is cached.
     */
    public MRAIDInterstitial createInterstitial(Context context, String baseUrl, String data, int backgroundColor, @Nullable String[] supportedNativeFeatures, MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener)
    {
        // A null feature list becomes an empty array, so the interstitial never receives null.
        return new MRAIDInterstitial(context, baseUrl, data, backgroundColor, supportedNativeFeatures != null ? supportedNativeFeatures : new String[0], listener, nativeFeatureListener);
    }
}
