package com.peltabex.mediation.al.adview;

import com.peltabex.mediation.al.impl.adview.VideoProgress;

class h implements Runnable
{
    final ALInterstitialActivity activity;
    final VideoProgress videoProgress;

    h(final ALInterstitialActivity alInterstitialActivity,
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
