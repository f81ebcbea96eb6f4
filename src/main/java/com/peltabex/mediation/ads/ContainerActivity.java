/*
 * Hosts the ad display on screen. On create it picks up the active request from AdDisplayRequest's
 * static field. On each resume and on destroy it calls back into that request, which drives the
 * preroll, ad and postroll. It also opens URLs for MRAID clicks.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ContainerActivity extends Activity
{
    public static final String BACKGROUND_COLOR = "background_color";
    @Nullable
    AdDisplayRequest adDisplayRequest;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adDisplayRequest = AdDisplayRequest.activeAdDisplayRequest;
        // Without the extra the color is 0, a fully transparent background.
        int backgroundColor = getIntent().getIntExtra(BACKGROUND_COLOR, 0);
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    protected void onDestroy()
    {
        super.onDestroy();
        if (adDisplayRequest != null)
        {
            adDisplayRequest.onContainerDestroyed();
        }
    }

    protected void onResume()
    {
        super.onResume();
        if (adDisplayRequest != null)
        {
            adDisplayRequest.onContainerActivityResumed(this);
        }
        else
        {
            // Closes at once when no request was active at creation.
            finish();
        }
    }

    /**
     * Starts the link only if some activity can handle it; otherwise nothing happens.
     */
    public void openUrl(@NonNull String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }
}
