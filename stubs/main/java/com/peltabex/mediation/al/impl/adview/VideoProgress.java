// Stand-in for the AppLovin SDK's video progress reader: where a playing video is, and its length.
package com.peltabex.mediation.al.impl.adview;

import android.media.MediaPlayer;

public class VideoProgress {
    private final MediaPlayer player;

    public VideoProgress(MediaPlayer player) {
        this.player = player;
    }

    /** Position reached, in milliseconds. */
    public long getPositionMillis() {
        return player.getCurrentPosition();
    }

    /** Length of the video, in milliseconds. */
    public long getDurationMillis() {
        return player.getDuration();
    }
}
