package com.peltabex.mediation.al.adview;

class o implements Runnable
{
    final n c;
    final int a;
    final int b;

    o(final n errorListener,
      final int what,
      final int extra)
    {
        this.c = errorListener;
        this.a = what;
        this.b = extra;
    }

    @Override
    public void run()
    {
        // Logs what and extra, for example "Media player error (1,-1004)." and then calls the
        // activity's onVideoError().
        this.c.a
            .a.logger.e("AppLovinInterstitialActivity",
                   "Media player error (" + a + "," + b + ")." );

        this.c.a
            .a.onVideoError();
    }
}
