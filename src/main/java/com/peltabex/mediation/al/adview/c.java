package com.peltabex.mediation.al.adview;

import android.view.View;

/**
 * Forwards the click to the activity's onAdClicked().
 */
class c implements View.OnClickListener
{
    final ALInterstitialActivity a;

    c(final ALInterstitialActivity alInterstitialActivity)
    {
        a = alInterstitialActivity;
    }

    @Override
    public void onClick(View view) {
        a.onAdClicked();
    }
}
