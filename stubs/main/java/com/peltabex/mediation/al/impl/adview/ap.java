// Stand-in for the AppLovin SDK's video progress reader: where a playing video is, and its length.
package com.peltabex.mediation.al.impl.adview;

import android.media.MediaPlayer;

public class ap {
    private final MediaPlayer player;

    public ap(MediaPlayer player) {
        this.player = player;
    }

    /** Position reached, in milliseconds. */
    public long g() {
        return player.getCurrentPosition();
    }

    /** Length of the video, in milliseconds. */
    public long h() {
        return player.getDuration();
    }
}
