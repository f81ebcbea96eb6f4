// Stand-in for the AppLovin SDK's video surface on its full screen ad activity.
package com.peltabex.mediation.al.impl.adview;

import android.content.Context;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
    public VideoSurfaceView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }
}
