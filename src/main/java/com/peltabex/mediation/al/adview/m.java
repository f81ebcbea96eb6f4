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
        a.K = new WeakReference<MediaPlayer>( mediaPlayer );

        // The volume is 0 when g() holds, otherwise full (1).
        final int volume = ( a.g() ) ? 0 : 1;
        mediaPlayer.setVolume( volume, volume );

        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();

        // Truncated to whole seconds, for example 15999 ms gives 15.
        a.v = (int) TimeUnit.MILLISECONDS.toSeconds( mediaPlayer.getDuration() );

        a.C.setVideoSize( videoWidth, videoHeight );
        mediaPlayer.setDisplay( a.C.getHolder() );

        // The error listener is set only once preparation has succeeded.
        mediaPlayer.setOnErrorListener( new n(this) );

        // These calls run after the display and video size are set.
        a.r();
        a.l();
        a.v();
        a.t();
        a.j();
    }
}
