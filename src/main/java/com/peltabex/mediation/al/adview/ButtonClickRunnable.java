package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.ButtonView;

/**
 * Compares against the activity's buttons as they are when run, not when posted; close is checked
 * first.
 */
class ButtonClickRunnable implements Runnable
{
    final ALInterstitialActivity activity;
    final ButtonView button;

    ButtonClickRunnable(final ALInterstitialActivity alInterstitialActivity, final ButtonView view)
    {
        activity = alInterstitialActivity;
        button = view;
    }

    @Override
    public void run()
    {
        // Runs the close or skip handler for its button, and nothing for any other view.
        if ( button.equals(activity.closeButton) )
        {
            activity.onCloseClicked();
        }
        else if ( button.equals(activity.skipButton) )
        {
            activity.onSkipClicked();
        }
    }
}
