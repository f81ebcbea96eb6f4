/*
 * Carries a postback's result code and request UUID. When run, it hands both to
 * ALInterstitialActivity.onPostbackResult(), on whichever thread runs it.
 */
package com.peltabex.mediation.al.adview;

import java.util.UUID;

class PostbackResultRunnable implements Runnable
{
    final ALInterstitialActivity activity;
    final int resultCode;
    final UUID requestUUID;

    PostbackResultRunnable(final ALInterstitialActivity alInterstitialActivity,
                           final int resultCode,
                           final UUID requestUUID)
    {
        activity = alInterstitialActivity;
        this.resultCode = resultCode;
        this.requestUUID = requestUUID;
    }

    @Override
    public void run()
    {
        ALInterstitialActivity.onPostbackResult(activity, resultCode, requestUUID);
    }
}
