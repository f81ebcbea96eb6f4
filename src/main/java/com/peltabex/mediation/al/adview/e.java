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
            // skipButtonShown guards against showing the button more than once; a null one is skipped.
            if ( !a.skipButtonShown && a.skipButton != null )
            {
                a.skipButtonShown = true;
                a.skipButton.setVisibility(View.VISIBLE);

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(a.displaySettings.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                a.skipButton.startAnimation(fadeInAnimation);

                // The backdrop appears only with hasButtonBackdrops(), and only once the button is shown.
                if ( a.hasButtonBackdrops() && a.skipButtonBackdrop != null )
                {
                    a.skipButtonBackdrop.setVisibility(View.VISIBLE);
                    a.skipButtonBackdrop.bringToFront();
                }
            }
        }
        catch (Throwable th)
        {
            a.logger.w("AppLovinInterstitialActivity", "Unable to show skip button: " + th);
        }
    }
}
