package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.VideoProgress;

class i implements Runnable
{
    final ALInterstitialActivity b;
    final VideoProgress a;

    i(final ALInterstitialActivity alInterstitialActivity,
      final VideoProgress vpr)
    {
        b = alInterstitialActivity;
        a = vpr;
    }

    @Override
    public void run()
    {
        // The offset from getDurationMillis() is sent with false, the counterpart of class h.
        final long playOffsetMillis = a.getDurationMillis();
        ALInterstitialActivity.onVideoEnded(b, b.ad, false, playOffsetMillis);
    }
}
