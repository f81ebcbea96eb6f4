package com.peltabex.mediation.al.adview;

import android.view.View;

/**
 * Forwards the click to the activity's onAdClicked().
 */
class c implements View.OnClickListener
{
    final ALInterstitialActivity activity;

    c(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void onClick(View view) {
        activity.onAdClicked();
    }
}
