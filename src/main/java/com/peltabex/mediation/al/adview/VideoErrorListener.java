package com.peltabex.mediation.al.adview;

import android.media.MediaPlayer;

class VideoErrorListener implements MediaPlayer.OnErrorListener
{
    final VideoPreparedListener preparedListener;

    VideoErrorListener(final VideoPreparedListener preparedListener)
    {
        this.preparedListener = preparedListener;
    }

    /**
     * Returns true so MediaPlayer does not also call its completion listener for this error.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra)
    {
        // The error is posted through the handler rather than handled in the callback.
        final VideoErrorRunnable videoErrorRunnable = new VideoErrorRunnable(this,
                                                                             what,
                                                                             extra);
        // The activity is reached through the prepared listener; the handler's thread does the
        // logging and onVideoError().
        this.preparedListener.activity.handler.post(videoErrorRunnable);

        // The error is reported as handled
        return true;
    }
}
