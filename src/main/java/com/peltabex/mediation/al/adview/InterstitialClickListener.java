/*
 * Passes ad clicks from the interstitial on to the click listener set on the activity's dialog.
 */
package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinAdClickListener;

class InterstitialClickListener implements AppLovinAdClickListener
{
    final ALInterstitialActivity activity;

    InterstitialClickListener(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void adClicked(AppLovinAd ad)
    {
        // The listener is read when the click happens, not stored when this object is built, so
        // one set or cleared later takes effect. A null listener means the click is dropped.
        final AppLovinAdClickListener adClickListener = activity.dialog.getAdClickListener();
        if ( adClickListener != null )
        {
            adClickListener.adClicked( ad );
        }
    }
}
