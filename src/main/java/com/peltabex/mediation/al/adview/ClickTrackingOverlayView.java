package com.peltabex.mediation.al.adview;

import android.content.Context;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peltabex.mediation.al.impl.sdk.DisplaySettings;
import com.peltabex.mediation.al.sdk.AppLovinSdk;
import com.peltabex.mediation.al.sdk.AppLovinSdkUtils;

/**
 * Full-size overlay with a centred indeterminate spinner on a background colour taken from the
 * config.
 */
public class ClickTrackingOverlayView extends RelativeLayout {
    public ClickTrackingOverlayView(final Context context, final AppLovinSdk sdk) {
        // The style comes from config, so the config object is built here before the super call
        // and again in init().
        super(context, null, new DisplaySettings(sdk).getClickOverlayStyle());

        init(context, sdk);
    }

    private void init(final Context context, final AppLovinSdk sdk) {
        final DisplaySettings config = new DisplaySettings(sdk);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        LayoutParams layoutParams;
        final int boundsLength = config.getClickOverlaySpinnerSize();
        // Wrap/match values are used as they are, any other size is given in dp
        if (boundsLength == LayoutParams.WRAP_CONTENT || boundsLength == LayoutParams.MATCH_PARENT) {
            layoutParams = new LayoutParams(boundsLength, boundsLength);
        } else {
            final int boundsLengthPx = AppLovinSdkUtils.dpToPx(context, boundsLength);
            layoutParams = new LayoutParams(boundsLengthPx, boundsLengthPx);
        }
        layoutParams.addRule(CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);

        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // colour.
        setBackgroundColor(Color.parseColor(config.getClickOverlayColor()));

        addView(progressBar);
    }
}
