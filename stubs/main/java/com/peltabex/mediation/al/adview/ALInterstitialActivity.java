// Stand-in for the AppLovin SDK's full screen video activity: only the members its helpers in this
// package (classes b to o) use. The interstitial dialog stand-in plays ads itself, so nothing here
// starts this activity.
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
    final Handler A = new Handler(Looper.getMainLooper());
    /** The dialog whose listeners hear about the ad. */
    AppLovinInterstitialAdDialog b;
    VideoSurfaceView C;
    /** Close button and its backdrop. */
    ButtonView D;
    View E;
    /** Skip button and its backdrop. */
    ButtonView F;
    View G;
    WeakReference<MediaPlayer> K;
    /** The ad shown. */
    AppLovinAd M;
    final AppLovinLogger d = new AppLovinLogger();
    DisplaySettings e;
    /** The ad once displayed. */
    AppLovinAdImpl g;
    /** Whether the display has been reported. */
    boolean i;
    /** Whether the close button has been shown. */
    boolean n_2;
    /** Whether the skip button has been shown. */
    boolean o;
    /** Video length in seconds. */
    int v;

    /** A postback's result; nothing here sends postbacks. */
    static void access$7100(ALInterstitialActivity activity, int resultCode, UUID requestUUID) {
    }

    /** The video stopped, skipped or played through, at the given offset. */
    static void access$7200(ALInterstitialActivity activity, AppLovinAd ad, boolean skipped, long playOffsetMillis) {
        long length = activity.K.get().getDuration();
        activity.b.videoPlaybackListener.videoPlaybackEnded(ad, 100.0 * playOffsetMillis / length, !skipped);
    }

    static void access$7300(ALInterstitialActivity activity, AppLovinAd ad) {
        activity.b.displayListener.adHidden(ad);
        activity.finish();
    }

    static void access$7700(ALInterstitialActivity activity, AppLovinAd ad) {
        activity.i = true;
        activity.b.displayListener.adDisplayed(ad);
    }

    /** The ad was tapped. */
    void D() {
        new l(this).adClicked(M);
    }

    void dismiss() {
        new k(this).adHidden(M);
    }

    /** Whether the buttons get a backdrop. */
    boolean o() {
        return E != null && G != null;
    }

    /** Whether the video plays muted. */
    boolean g() {
        return false;
    }

    /** The video player failed. */
    void i() {
        dismiss();
    }

    /** Close tapped. */
    void n() {
        dismiss();
    }

    /** Skip tapped. */
    void p() {
        A.post(new h(this, new VideoProgress(K.get())));
        dismiss();
    }

    /** Starts the prepared video. */
    void r() {
        K.get().start();
    }

    /** Reports the display. */
    void l() {
        new k(this).adDisplayed(M);
    }

    /** Shows the skip button. */
    void v() {
        A.post(new e(this));
    }

    /** Reports the video played through once it ends. */
    void t() {
        A.postDelayed(new i(this, new VideoProgress(K.get())), v * 1000L);
    }

    /** Shows the close button once the video ends. */
    void j() {
        A.postDelayed(new d(this), v * 1000L);
    }
}
