package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.ButtonView;

class f implements Runnable
{
    final ALInterstitialActivity b;
    final ButtonView a;

    f(final ALInterstitialActivity alInterstitialActivity, final ButtonView view)
    {
        b = alInterstitialActivity;
        a = view;
    }

    @Override
    public void run()
    {
        // Runs the close or skip handler for its button, and nothing for any other view.
        if ( a.equals(b.closeButton) )
        {
            b.onCloseClicked();
        }
        else if ( a.equals(b.skipButton) )
        {
            b.onSkipClicked();
        }
    }
}
