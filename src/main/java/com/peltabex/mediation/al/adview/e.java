package com.peltabex.mediation.al.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

class e implements Runnable
{
    final ALInterstitialActivity a;

    e(final ALInterstitialActivity alInterstitialActivity)
    {
        a = alInterstitialActivity;
    }

    @Override
    public void run()
    {
        try
        {
            // o guards against showing F more than once, and a null F is skipped.
            if ( !a.o && a.F != null )
            {
                a.o = true;
                a.F.setVisibility(View.VISIBLE);

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(a.e.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                a.F.startAnimation(fadeInAnimation);

                // G appears only when o() holds, and only once F is shown.
                if ( a.o() && a.G != null )
                {
                    a.G.setVisibility(View.VISIBLE);
                    a.G.bringToFront();
                }
            }
        }
        catch (Throwable th)
        {
            a.d.w("AppLovinInterstitialActivity", "Unable to show skip button: " + th);
        }
    }
}
