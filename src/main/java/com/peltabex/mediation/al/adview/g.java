package com.peltabex.mediation.al.adview;

import java.util.UUID;

class g implements Runnable
{
    final ALInterstitialActivity c;
    final int a;
    final UUID b;

    g(final ALInterstitialActivity alInterstitialActivity,
      final int resultCode,
      final UUID requestUUID)
    {
        c = alInterstitialActivity;
        a = resultCode;
        b = requestUUID;
    }

    @Override
    public void run()
    {
        // Passes the result code and request UUID captured at construction on to the activity.
        ALInterstitialActivity.onPostbackResult(c, a, b);
    }
}
