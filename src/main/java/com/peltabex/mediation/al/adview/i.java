package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.ap;

class i implements Runnable
{
    final ALInterstitialActivity b;
    final ap a;

    i(final ALInterstitialActivity alInterstitialActivity,
      final ap vpr)
    {
        b = alInterstitialActivity;
        a = vpr;
    }

    @Override
    public void run()
    {
        // The offset from h() is sent with false, the counterpart of class h.
        final long playOffsetMillis = a.h();
        ALInterstitialActivity.access$7200(b, b.M, false, playOffsetMillis);
    }
}
