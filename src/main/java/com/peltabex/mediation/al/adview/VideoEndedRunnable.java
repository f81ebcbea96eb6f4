/*
 * Reports that the video played to its end by calling ALInterstitialActivity.onVideoEnded() for
 * the activity's current ad with skipped set to false.
 */
package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.VideoProgress;

class VideoEndedRunnable implements Runnable
{
    final ALInterstitialActivity activity;
    final VideoProgress videoProgress;

    VideoEndedRunnable(final ALInterstitialActivity alInterstitialActivity,
                       final VideoProgress progress)
    {
        activity = alInterstitialActivity;
        videoProgress = progress;
    }

    @Override
    public void run()
    {
        // The length is sent as played through, the counterpart of VideoSkippedRunnable.
        final long playOffsetMillis = videoProgress.getDurationMillis();
        ALInterstitialActivity.onVideoEnded(activity, activity.ad, false, playOffsetMillis);
    }
}
