/*
 * Reveals the skip button, fading it in on the first run only. Its backdrop appears only when the
 * activity uses button backdrops. Unlike the close button runnable, a failure here is only logged
 * as a warning, and the activity stays open.
 */
package com.peltabex.mediation.al.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

class ShowSkipButtonRunnable implements Runnable
{
    final ALInterstitialActivity activity;

    ShowSkipButtonRunnable(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void run()
    {
        try
        {
            // skipButtonShown guards against showing the button more than once; a null one is skipped.
            if ( !activity.skipButtonShown && activity.skipButton != null )
            {
                activity.skipButtonShown = true;
                // Visibility is set before the animation starts so the fade can be seen. With a
                // getButtonFadeInMillis() of 300, for example, alpha goes from 0 to 1 over 0.3 s,
                // once.
                activity.skipButton.setVisibility(View.VISIBLE);

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(activity.displaySettings.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                activity.skipButton.startAnimation(fadeInAnimation);

                // The backdrop appears only with hasButtonBackdrops(), and only once the button is shown.
                if ( activity.hasButtonBackdrops() && activity.skipButtonBackdrop != null )
                {
                    activity.skipButtonBackdrop.setVisibility(View.VISIBLE);
                    activity.skipButtonBackdrop.bringToFront();
                }
            }
        }
        catch (Throwable th)
        {
            // Only the exception text is logged. skipButtonShown may already be true, so a later
            // run will not retry.
            activity.logger.w("AppLovinInterstitialActivity", "Unable to show skip button: " + th);
        }
    }
}
