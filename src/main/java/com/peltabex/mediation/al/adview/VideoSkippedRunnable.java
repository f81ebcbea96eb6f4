/*
 * Reports a skip by calling ALInterstitialActivity.onVideoEnded() for the activity's current ad
 * with skipped set to true.
 */
package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.VideoProgress;

class VideoSkippedRunnable implements Runnable
{
    final ALInterstitialActivity activity;
    final VideoProgress videoProgress;

    VideoSkippedRunnable(final ALInterstitialActivity alInterstitialActivity,
                         final VideoProgress progress)
    {
        activity = alInterstitialActivity;
        videoProgress = progress;
    }

    @Override
    public void run()
    {
        // The position reached is sent as skipped, unlike VideoEndedRunnable, which sends the length.
        final long playOffsetMillis = videoProgress.getPositionMillis();
        ALInterstitialActivity.onVideoEnded( activity, activity.ad, true, playOffsetMillis );
    }
}
