/*
 * Reveals the interstitial's close button. The first run sets closeButtonShown, shows the backdrop
 * if the activity uses button backdrops, raises it and the button to the front, and fades the
 * button in. Later runs only make the button visible again. A failure at any step dismisses the
 * activity.
 */
package com.peltabex.mediation.al.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

class ShowCloseButtonRunnable implements Runnable
{
    final ALInterstitialActivity activity;

    ShowCloseButtonRunnable(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void run()
    {
        try
        {
            // Once shown, the close button is only made visible again, with no second fade-in.
            if ( activity.closeButtonShown )
            {
                activity.closeButton.setVisibility( View.VISIBLE );
            }
            else
            {
                // The flag is set before any view work, so a later run takes the plain-visibility
                // branch even if this run threw part way through.
                activity.closeButtonShown = true;

                if ( activity.hasButtonBackdrops() && activity.closeButtonBackdrop != null )
                {
                    activity.closeButtonBackdrop.setVisibility(View.VISIBLE);
                    activity.closeButtonBackdrop.bringToFront();
                }

                // The backdrop is brought to the front first, so the close button, raised second,
                // ends up above it.
                activity.closeButton.setVisibility(View.VISIBLE);
                activity.closeButton.bringToFront();

                // Fades in over the configured button fade-in time, played once.
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(activity.displaySettings.getButtonFadeInMillis());
                fadeInAnimation.setRepeatCount(0);

                activity.closeButton.startAnimation(fadeInAnimation);
            }
        }
        catch (Throwable th)
        {
            // Dismissing on failure, for example when closeButton is null, keeps the interstitial
            // from staying open without a close button.
            activity.dismiss();
        }
    }
}
