/*
 * Sets up playback once the MediaPlayer is prepared. It keeps a weak reference to the player, sets
 * the volume from the mute state, records the video length, sizes the video view and attaches its
 * surface, and installs the error listener. It then starts the video and the follow-up steps in a
 * fixed order.
 */
package com.peltabex.mediation.al.adview;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
    final ALInterstitialActivity activity;

    VideoPreparedListener(final ALInterstitialActivity alInterstitialActivity)
    {
        activity = alInterstitialActivity;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer)
    {
        // A WeakReference lets the player be collected even while the activity still holds this
        // field.
        activity.mediaPlayer = new WeakReference<MediaPlayer>( mediaPlayer );

        // The volume is 0 when isMuted() holds, otherwise full (1).
        final int volume = ( activity.isMuted() ) ? 0 : 1;
        mediaPlayer.setVolume( volume, volume );

        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();

        // Converting to seconds truncates, so a 30999 ms video is stored as 30 seconds.
        activity.videoLengthSeconds = (int) TimeUnit.MILLISECONDS.toSeconds( mediaPlayer.getDuration() );

        activity.videoView.setVideoSize( videoWidth, videoHeight );
        // The view is sized to the video before the surface holder is attached, so frames are
        // drawn at the video's own aspect ratio.
        mediaPlayer.setDisplay( activity.videoView.getHolder() );

        mediaPlayer.setOnErrorListener( new VideoErrorListener(this) );

        // Playback starts first and the display is reported next. Only then are the skip button
        // shown and the end report and close button scheduled, so those steps follow an ad that is
        // already playing.
        activity.startVideo();
        activity.reportDisplay();
        activity.showSkipButton();
        activity.scheduleVideoEndReport();
        activity.scheduleCloseButton();
    }
}
