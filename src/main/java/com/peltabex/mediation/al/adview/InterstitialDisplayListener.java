/*
 * Receives display and hide events for the interstitial and updates the activity. A display stores
 * the ad as displayedAd and reports it through the static onAdDisplayed() unless displayReported
 * is already set. A hide goes straight to onAdHidden().
 */
package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.sdk.AppLovinAdImpl;
import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdDisplayListener;

class InterstitialDisplayListener implements AppLovinAdDisplayListener
{
    final ALInterstitialActivity activity;

    InterstitialDisplayListener(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void adDisplayed(AppLovinAd ad)
    {
        // displayedAd is updated on every display event, including one that is not reported again.
        activity.displayedAd = (AppLovinAdImpl) ad;

        // The follow-up call runs only while displayReported is false.
        if (!activity.displayReported)
        {
            ALInterstitialActivity.onAdDisplayed(activity, ad);
        }
    }

    @Override
    public void adHidden(AppLovinAd ad)
    {
        ALInterstitialActivity.onAdHidden(activity, ad);
    }
}
