package com.peltabex.mediation.al.adview;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

class m implements MediaPlayer.OnPreparedListener
{
    final ALInterstitialActivity a;

    m(final ALInterstitialActivity alInterstitialActivity)
    {
        a = alInterstitialActivity;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer)
    {
        // A weak reference, so the activity does not keep the player alive.
        a.mediaPlayer = new WeakReference<MediaPlayer>( mediaPlayer );

        // The volume is 0 when isMuted() holds, otherwise full (1).
        final int volume = ( a.isMuted() ) ? 0 : 1;
        mediaPlayer.setVolume( volume, volume );

        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();

        // Truncated to whole seconds, for example 15999 ms gives 15.
        a.videoLengthSeconds = (int) TimeUnit.MILLISECONDS.toSeconds( mediaPlayer.getDuration() );

        a.videoView.setVideoSize( videoWidth, videoHeight );
        mediaPlayer.setDisplay( a.videoView.getHolder() );

        // The error listener is set only once preparation has succeeded.
        mediaPlayer.setOnErrorListener( new n(this) );

        // These calls run after the display and video size are set.
        a.startVideo();
        a.reportDisplay();
        a.showSkipButton();
        a.scheduleVideoEndReport();
        a.scheduleCloseButton();
    }
}
