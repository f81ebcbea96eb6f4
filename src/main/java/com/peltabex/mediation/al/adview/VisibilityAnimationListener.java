/*
 * Attached to an animation on one view, it lets a fade-out end with the view hidden while a
 * fade-in leaves it shown. Repeats change nothing.
 */
package com.peltabex.mediation.al.adview;

import android.view.View;
import android.view.animation.Animation;

// Shows the view when the animation starts and hides it at the end unless it should stay visible
class VisibilityAnimationListener implements Animation.AnimationListener
{
    final ALInterstitialActivity activity;
    final View view;
    final boolean staysVisible;

    VisibilityAnimationListener(final ALInterstitialActivity alInterstitialActivity,
                                View                         view,
                                boolean                      staysVisible)
    {
        activity = alInterstitialActivity;
        this.view = view;
        this.staysVisible = staysVisible;
    }

    @Override
    public void onAnimationEnd(final Animation animation)
    {
        if ( !staysVisible )
        {
            // INVISIBLE rather than GONE keeps the view's space in the layout, so nearby views do
            // not shift when it hides.
            view.setVisibility( View.INVISIBLE );
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation)
    {
        // Setting VISIBLE at the start lets an animation run on a view that was hidden, for
        // example one left INVISIBLE by an earlier fade-out.
        view.setVisibility( View.VISIBLE );
    }
}
