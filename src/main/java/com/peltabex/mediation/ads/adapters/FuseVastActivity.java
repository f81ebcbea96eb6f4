/*
 * Plays the cached VAST video of the adapter instance whose ID arrives in the launching intent,
 * full screen, and reports each playback event back to that instance. onCreate builds the views
 * and starts preparing the video, and onPrepared starts playback and a polling loop. Every 250 ms
 * the loop reports the percent played and reveals the close button once the ad's delay has passed.
 * At the end an MRAID end card is shown when the ad asks for one; otherwise the ad closes. The
 * completed and closed flags are shared by every exit path: closed makes the close report happen
 * once, and completed decides whether it also counts as a skip.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;
import com.peltabex.mediation.mraid.MRAIDNativeFeatureListener;

/**
 * Plays a {@link FuseVastAdAdapter}'s cached VAST video full screen. A close button shows once the
 * ad body's close-button delay has played (never, before the end, without one); a tap opens the
 * ad's click URL; at the end the ad body's end card shows when it asks for a post-roll, else the
 * ad closes.
 */
public class FuseVastActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MRAIDInterstitialListener, MRAIDNativeFeatureListener {
    private static final String TAG = "FuseVastActivity";
    /**
     * Polling period of the progress loop, so a quartile report or the close button can appear up
     * to about this long after the position passes its mark.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;
    /** VAST error: problem displaying the media file. */
    private static final int VAST_ERROR_PLAYBACK = 405;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so the loop stops only through removeCallbacks on this
     * handler.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            onProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private FuseVastAdAdapter provider;
    private CacheableVastObject ad;
    private VideoView video;
    private Button closeButton;
    private boolean completed;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, and an ID with no registered adapter yields null, which makes
        // the activity finish below.
        provider = FuseVastAdAdapter.getInstance(getIntent().getIntExtra(FuseVastAdAdapter.INSTANCE_ID, -1));
        // The adapter's displayAd fills playing just before it starts this activity.
        ad = provider != null ? provider.playing : null;
        if (ad == null) {
            FuseLog.e(TAG, "VAST ad not available, aborting");
            finish();
            return;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        layout.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        closeButton = new Button(this);
        closeButton.setText("\u2715");
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);

        video.setOnPreparedListener(this);
        video.setOnCompletionListener(this);
        video.setOnErrorListener(this);
        video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP opens the URL once per tap, and returning true consumes
                // every touch on the video.
                if (event.getAction() == MotionEvent.ACTION_UP && provider.getClickUrl() != null) {
                    openClickUrl(provider.getClickUrl());
                }
                return true;
            }
        });
        // Preparation runs asynchronously, and playback starts in onPrepared.
        video.setVideoURI(provider.getVideoUri());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        video.start();
        provider.onVideoStarted();
        // Removing first keeps a repeated onPrepared from starting a second polling loop beside
        // the first.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    private void onProgress() {
        // VideoView reports -1 while the length is unknown, so the duration from the VAST model is
        // used instead.
        int duration = video.getDuration() > 0 ? video.getDuration() : ad.model.getDuration();
        int position = video.getCurrentPosition();
        if (duration > 0) {
            // Multiplying as long keeps position * 100 from overflowing int. For example, position
            // 15000 of 60000 gives 25, which reports the first quartile.
            provider.onVideoProgress((int) (position * 100L / duration));
        }
        // With a delay of 5000, the button appears on the first poll at or past position 5000 and
        // stays visible from then on.
        if (ad.closeButtonDelay >= 0 && position >= ad.closeButtonDelay) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(progress);
        // Set before close can run, so a normal end is not reported as a skip.
        completed = true;
        provider.onVideoCompleted();
        // The end card needs both the post-roll flag and a script. This activity listens to it,
        // and either its hide or its load failure closes the ad.
        if (ad.shouldShowPostroll && ad.endcardScript != null) {
            new MRaidInterstitialFactory().createInterstitial(this, null, ad.endcardScript, Color.BLACK, null, this, this);
        } else {
            close();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        FuseLog.w(TAG, "Playback error " + what + "/" + extra);
        handler.removeCallbacks(progress);
        // Marking closed stops any later close() from reporting again, because the adapter's
        // onVideoError already reports the close or the failed display. Returning true keeps
        // MediaPlayer from calling onCompletion afterwards.
        closed = true;
        provider.onVideoError(VAST_ERROR_PLAYBACK);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the close button is showing.
        if (closeButton.getVisibility() == View.VISIBLE) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop so it does not keep running on the main looper after the activity
        // is gone.
        handler.removeCallbacks(progress);
    }

    private void close() {
        // The button, back, end-card hide and end-card load failure all lead here, and the flag
        // lets only the first one report.
        if (!closed) {
            closed = true;
            handler.removeCallbacks(progress);
            // A replay sets completed back to false, so closing during a replay counts as a skip.
            if (!completed) {
                provider.onVideoSkipped();
            }
            provider.onVideoClosed();
            finish();
        }
    }

    private void openClickUrl(String url) {
        // The click is reported even when no app can open the URL, and resolveActivity avoids
        // starting an intent that nothing handles.
        provider.onVideoClicked();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    //region The end card

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        mraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        close();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        close();
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
        // The adapter resets its quartiles so the replay reports them again. onCompletion already
        // removed the polling loop, so posting it here starts just one loop.
        completed = false;
        provider.onVideoReplayed();
        video.seekTo(0);
        video.start();
        handler.post(progress);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // A link opened from the end card is handled and reported the same way as a tap on the
        // video.
        openClickUrl(url);
    }

    //endregion
}
