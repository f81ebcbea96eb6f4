/*
 * Reports portrait or landscape from the display metrics of the application context, reading them
 * again on every call. A square screen counts as portrait, so for the same metrics isPortrait and
 * isLandscape are opposites and getOrientation agrees with isPortrait.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class OrientationProvider {
    public static final int LANDSCAPE = 0;
    public static final int PORTRAIT = 1;

    private final Context context;

    public OrientationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    private DisplayMetrics getDisplayMetrics() {
        return context.getApplicationContext().getResources().getDisplayMetrics();
    }

    public int getOrientation() {
        DisplayMetrics metrics = getDisplayMetrics();
        // For example, 1080x1920 gives PORTRAIT (1) and 1920x1080 gives LANDSCAPE (0); equal sides
        // give PORTRAIT.
        return (metrics.heightPixels >= metrics.widthPixels) ? PORTRAIT : LANDSCAPE;
    }

    public boolean isLandscape() {
        DisplayMetrics metrics = getDisplayMetrics();
        return (metrics.widthPixels > metrics.heightPixels);
    }

    public boolean isPortrait() {
        DisplayMetrics metrics = getDisplayMetrics();
        return (metrics.heightPixels >= metrics.widthPixels);
    }
}
