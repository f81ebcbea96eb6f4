/*
 * Runs on the activity's handler after VideoErrorListener receives a media player error. It
 * reaches the activity through the chain of listener, then prepared listener, then activity. The
 * what and extra codes are only logged, and onVideoError() gets no arguments.
 */
package com.peltabex.mediation.al.adview;

class VideoErrorRunnable implements Runnable
{
    final VideoErrorListener errorListener;
    final int what;
    final int extra;

    VideoErrorRunnable(final VideoErrorListener errorListener,
                       final int what,
                       final int extra)
    {
        this.errorListener = errorListener;
        this.what = what;
        this.extra = extra;
    }

    @Override
    public void run()
    {
        // Logs what and extra, for example "Media player error (1,-1004)." and then calls the
        // activity's onVideoError().
        this.errorListener.preparedListener
            .activity.logger.e("AppLovinInterstitialActivity",
                   "Media player error (" + what + "," + extra + ")." );

        this.errorListener.preparedListener
            .activity.onVideoError();
    }
}
