package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.VideoProgress;

class h implements Runnable
{
    final ALInterstitialActivity b;
    final VideoProgress a;

    h(final ALInterstitialActivity alInterstitialActivity,
      final VideoProgress vpr)
    {
        b = alInterstitialActivity;
        a = vpr;
    }

    @Override
    public void run()
    {
        // The offset from getPositionMillis() is sent with true, unlike class i, which sends getDurationMillis() with false.
        final long playOffsetMillis = a.getPositionMillis();
        ALInterstitialActivity.onVideoEnded( b, b.ad, true, playOffsetMillis );
    }
}
