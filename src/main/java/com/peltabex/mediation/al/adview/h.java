package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.ap;

class h implements Runnable
{
    final ALInterstitialActivity b;
    final ap a;

    h(final ALInterstitialActivity alInterstitialActivity,
      final ap vpr)
    {
        b = alInterstitialActivity;
        a = vpr;
    }

    @Override
    public void run()
    {
        // The offset from g() is sent with true, unlike class i, which sends h() with false.
        final long playOffsetMillis = a.g();
        ALInterstitialActivity.access$7200( b, b.M, true, playOffsetMillis );
    }
}
