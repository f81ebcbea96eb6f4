/*
 * Holds the interstitial activity it was built with and keeps no state of its own. As a
 * View.OnClickListener it hands every click to that activity, whichever view was clicked.
 */
package com.peltabex.mediation.al.adview;

import android.view.View;

/**
 * Forwards the click to the activity's onAdClicked().
 */
class AdViewClickListener implements View.OnClickListener
{
    final ALInterstitialActivity activity;

    AdViewClickListener(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void onClick(View view) {
        activity.onAdClicked();
    }
}
