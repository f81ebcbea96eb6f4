package com.peltabex.mediation.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An HTML creative shown full screen over the given activity, in an {@link MRAIDView}. Its
 * listener hears when the creative has loaded (then {@link #show()} may be called), when it is
 * shown and hidden, and the creative's accept, reject and replay requests; an accept or reject
 * also closes it.
 */
public class MRAIDInterstitial {
    @NonNull
    private final MRAIDInterstitialListener mListener;
    @Nullable
    private final MRAIDNativeFeatureListener mNativeFeatureListener;
    @NonNull
    private final MRAIDView mView;
    @NonNull
    private final Dialog mDialog;
    private boolean mLoaded;

    public MRAIDInterstitial(@NonNull Context context, String baseUrl, String data, int backgroundColor,
                             @NonNull String[] supportedNativeFeatures, @NonNull MRAIDInterstitialListener listener,
                             @Nullable MRAIDNativeFeatureListener nativeFeatureListener) {
        mListener = listener;
        mNativeFeatureListener = nativeFeatureListener;
        mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Every way the dialog closes (back button, close, accept or reject) ends here, so the
        // view is destroyed and hide is reported once per dismissal.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mView.destroy();
                mListener.mraidInterstitialHide(MRAIDInterstitial.this);
            }
        });
        // The view starts loading at once; its callbacks arrive later, after the dialog and
        // listener are set.
        mView = new MRAIDView(context, baseUrl, data, supportedNativeFeatures, this);
        mView.setBackgroundColor(backgroundColor);
        mDialog.setContentView(mView);
    }

    /**
     * Shows the loaded creative; the back button or the creative's close request hides it.
     */
    public void show() {
        // Does nothing before the creative has loaded or while it is already showing.
        if (mLoaded && !mDialog.isShowing()) {
            mDialog.show();
            mListener.mraidInterstitialShow(this);
        }
    }

    void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    void onLoaded() {
        // A page can finish loading more than once; only the first finish is reported.
        if (!mLoaded) {
            mLoaded = true;
            mListener.mraidInterstitialLoaded(this);
        }
    }

    void onFailedToLoad() {
        mListener.mraidInterstitialFailedToLoad(this);
    }

    void onOpenRequested(@Nullable String url) {
        if (url != null && mNativeFeatureListener != null) {
            mNativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    void onAccept() {
        // The listener hears the accept before the dialog closes, so accept comes before hide, as
        // reject does below.
        mListener.mraidInterstitialAcceptPressed(this);
        dismiss();
    }

    void onReject() {
        mListener.mraidInterstitialRejectPressed(this);
        dismiss();
    }

    void onReplay() {
        mListener.mraidInterstitialReplayVideoPressed(this);
    }
}
