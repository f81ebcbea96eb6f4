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
        // Runs n() if the view is D, p() if it is F, and nothing for any other view.
        if ( a.equals(b.D) )
        {
            b.n();
        }
        else if ( a.equals(b.F) )
        {
            b.p();
        }
    }
}
