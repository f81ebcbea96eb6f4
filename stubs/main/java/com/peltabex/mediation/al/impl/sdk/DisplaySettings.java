// Stand-in for the AppLovin SDK's display settings: the click overlay's style, spinner size and
// colour, and the buttons' fade-in time; fixed values, nothing here changes them.
package com.peltabex.mediation.al.impl.sdk;

import android.widget.RelativeLayout;

import com.peltabex.mediation.al.sdk.AppLovinSdk;

public class DisplaySettings {
    public DisplaySettings(AppLovinSdk sdk) {
    }

    /** Click overlay colour. */
    public String getClickOverlayColor() {
        return "#66000000";
    }

    /** Click overlay spinner size in dp, or a wrap/match value. */
    public int getClickOverlaySpinnerSize() {
        return RelativeLayout.LayoutParams.WRAP_CONTENT;
    }

    /** Click overlay style attribute; 0 for none. */
    public int getClickOverlayStyle() {
        return 0;
    }

    /** Fade-in time of the close and skip buttons, in milliseconds. */
    public long getButtonFadeInMillis() {
        return 500;
    }
}
