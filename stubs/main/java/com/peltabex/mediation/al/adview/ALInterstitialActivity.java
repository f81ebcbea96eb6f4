// Stand-in for the AppLovin SDK's full screen video activity: only the members its helpers in this
// package (the listeners and runnables beside it) use. The interstitial dialog stand-in plays ads
// itself, so nothing here starts this activity.
package com.peltabex.mediation.al.adview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.peltabex.mediation.al.impl.adview.ButtonView;
import com.peltabex.mediation.al.impl.adview.VideoProgress;
import com.peltabex.mediation.al.impl.adview.VideoSurfaceView;
import com.peltabex.mediation.al.impl.sdk.AppLovinAdImpl;
import com.peltabex.mediation.al.impl.sdk.DisplaySettings;
import com.peltabex.mediation.al.sdk.AppLovinAd;
import com.peltabex.mediation.al.sdk.AppLovinLogger;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ALInterstitialActivity extends Activity {
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The dialog whose listeners hear about the ad. */
    AppLovinInterstitialAdDialog dialog;
    VideoSurfaceView videoView;
    /** Close button and its backdrop. */
    ButtonView closeButton;
    View closeButtonBackdrop;
    /** Skip button and its backdrop. */
    ButtonView skipButton;
    View skipButtonBackdrop;
    WeakReference<MediaPlayer> mediaPlayer;
    /** The ad shown. */
    AppLovinAd ad;
    final AppLovinLogger logger = new AppLovinLogger();
    DisplaySettings displaySettings;
    /** The ad once displayed. */
    AppLovinAdImpl displayedAd;
    /** Whether the display has been reported. */
    boolean displayReported;
    /** Whether the close button has been shown. */
    boolean closeButtonShown;
    /** Whether the skip button has been shown. */
    boolean skipButtonShown;
    /** Video length in seconds. */
    int videoLengthSeconds;

    /** A postback's result; nothing here sends postbacks. */
    static void onPostbackResult(ALInterstitialActivity activity, int resultCode, UUID requestUUID) {
    }

    /** The video stopped, skipped or played through, at the given offset. */
    static void onVideoEnded(ALInterstitialActivity activity, AppLovinAd ad, boolean skipped, long playOffsetMillis) {
        long length = activity.mediaPlayer.get().getDuration();
        activity.dialog.videoPlaybackListener.videoPlaybackEnded(ad, 100.0 * playOffsetMillis / length, !skipped);
    }

    static void onAdHidden(ALInterstitialActivity activity, AppLovinAd ad) {
        activity.dialog.displayListener.adHidden(ad);
        activity.finish();
    }

    static void onAdDisplayed(ALInterstitialActivity activity, AppLovinAd ad) {
        activity.displayReported = true;
        activity.dialog.displayListener.adDisplayed(ad);
    }

    /** The ad was tapped. */
    void onAdClicked() {
        new InterstitialClickListener(this).adClicked(ad);
    }

    void dismiss() {
        new InterstitialDisplayListener(this).adHidden(ad);
    }

    /** Whether the buttons get a backdrop. */
    boolean hasButtonBackdrops() {
        return closeButtonBackdrop != null && skipButtonBackdrop != null;
    }

    /** Whether the video plays muted. */
    boolean isMuted() {
        return false;
    }

    /** The video player failed. */
    void onVideoError() {
        dismiss();
    }

    /** Close tapped. */
    void onCloseClicked() {
        dismiss();
    }

    /** Skip tapped. */
    void onSkipClicked() {
        handler.post(new VideoSkippedRunnable(this, new VideoProgress(mediaPlayer.get())));
        dismiss();
    }

    /** Starts the prepared video. */
    void startVideo() {
        mediaPlayer.get().start();
    }

    /** Reports the display. */
    void reportDisplay() {
        new InterstitialDisplayListener(this).adDisplayed(ad);
    }

    /** Shows the skip button. */
    void showSkipButton() {
        handler.post(new ShowSkipButtonRunnable(this));
    }

    /** Reports the video played through once it ends. */
    void scheduleVideoEndReport() {
        handler.postDelayed(new VideoEndedRunnable(this, new VideoProgress(mediaPlayer.get())), videoLengthSeconds * 1000L);
    }

    /** Shows the close button once the video ends. */
    void scheduleCloseButton() {
        handler.postDelayed(new ShowCloseButtonRunnable(this), videoLengthSeconds * 1000L);
    }
}
