package com.peltabex.mediation.al.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

class d implements Runnable
{
    final ALInterstitialActivity a;

    d(final ALInterstitialActivity alInterstitialActivity)
    {
        a = alInterstitialActivity;
    }

    @Override
    public void run()
    {
        try
        {
            // When n_2 is already set, D is only made visible again, with no second fade-in.
            if ( a.n_2 )
            {
                a.D.setVisibility( View.VISIBLE );
            }
            else
            {
                // Set before the animation so later runs take the branch above.
                a.n_2 = true;

                if ( a.o() && a.E != null )
                {
                    a.E.setVisibility(View.VISIBLE);
                    a.E.bringToFront();
                }

                a.D.setVisibility(View.VISIBLE);
                a.D.bringToFront();

                // Fades in over the duration from e.getButtonFadeInMillis(), played once.
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(a.e.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                a.D.startAnimation(fadeInAnimation);
            }
        }
        catch (Throwable th)
        {
            a.dismiss();
        }
    }
}
