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
            // Once shown, the close button is only made visible again, with no second fade-in.
            if ( a.closeButtonShown )
            {
                a.closeButton.setVisibility( View.VISIBLE );
            }
            else
            {
                // Set before the animation so later runs take the branch above.
                a.closeButtonShown = true;

                if ( a.hasButtonBackdrops() && a.closeButtonBackdrop != null )
                {
                    a.closeButtonBackdrop.setVisibility(View.VISIBLE);
                    a.closeButtonBackdrop.bringToFront();
                }

                a.closeButton.setVisibility(View.VISIBLE);
                a.closeButton.bringToFront();

                // Fades in over the configured button fade-in time, played once.
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(a.displaySettings.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                a.closeButton.startAnimation(fadeInAnimation);
            }
        }
        catch (Throwable th)
        {
            a.dismiss();
        }
    }
}
