package com.peltabex.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;

import java.util.Date;

/**
 * A helper class to display MRAID Interstitials and dialogs.
 */
public abstract class RichMediaDialog implements MRAIDInterstitialListener {
    /**
     * MRAID document base URL.
     */
    private static final String BASE_URL = "http://www.mraid-base.example";

    /**
     * MRAID dialog background color.
     */
    private static final int BACKGROUND_COLOR = Color.TRANSPARENT;

    /**
     * MRAID interstitial.
     */
    @Nullable
    MRAIDInterstitial mMraidInterstitial;

    /**
     * Configuration details for MRAID interstitial.
     */
    @Nullable
    final MraidConfig mMraidConfig;

    /**
     * Configuration details for dialog.
     */
    @NonNull
    final DialogConfig mDialogConfig;

    /**
     * MRAID Interstitial factory.
     */
    private final MRaidInterstitialFactory mMraidInterstitialFactory;

    /**
     * Dialog factory to create reward dialogs.
     */
    private final DialogFactory mDialogFactory;

    /**
     * Configuration class for MRAID interstitials.
     */
    public static class MraidConfig {
        /**
         * Required HTML or script content handed to the interstitial factory.
         */
        @NonNull
        public final String script;

        public MraidConfig(@NonNull final String script) {
            this.script = script;
        }
    }

    /**
     * Configuration class for dialogs.
     */
    public static class DialogConfig {
        /**
         * Set only by the single button constructor; null means the dialog has yes and no buttons
         * instead.
         */
        public final String continueText;
        public final String yesText;
        public final String noText;
        @NonNull
        public final String message;

        /**
         * Creates a single button reward offer dialog.
         *
         * @param continueText Text for the confirmation button.
         * @param message Message to use in the reward dialog.
         */
        public DialogConfig(@NonNull String continueText, @NonNull String message) {
            // Leaves yesText and noText null, which createAndShowDialog uses to pick the
            // confirmation dialog.
            this.continueText = continueText;
            this.yesText = null;
            this.noText = null;
            this.message = message;
        }

        /**
         * Creates a two button reward offer dialog.
         *
         * @param yesText Text for the confirmation button.
         * @param noText Text for the decline button.
         * @param message Message to use in the reward dialog.
         */
        public DialogConfig(@NonNull String yesText, @NonNull String noText, @NonNull String message) {
            // Leaves continueText null so createAndShowDialog picks the offer dialog with two
            // buttons.
            this.yesText = yesText;
            this.noText = noText;
            this.message = message;
            this.continueText = null;
        }
    }

    /**
     * Creates a rich media dialog that shows either an MRAID interstitial or, when no MRAID
     * configuration is given, a reward dialog.
     */
    public RichMediaDialog(@Nullable final MraidConfig mraidConfig,
                           @NonNull final DialogConfig dialogConfig,
                           @NonNull final MRaidInterstitialFactory mraidInterstitialFactory,
                           @NonNull final DialogFactory dialogFactory) {
        mMraidConfig = mraidConfig;
        mDialogConfig = dialogConfig;
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    /** Date of when this dialog was displayed. */
    private Date mStartTime;

    /**
     * Displays the mraid content, or the dialog if there is none.
     *
     * @param activity Activity to use.
     */
    void display(@NonNull final Activity activity) {
        // Record the start time of this instance.
        mStartTime = new Date();

        // The MRAID path takes precedence; the reward dialog is shown only when no MRAID
        // configuration was supplied, even though a dialog configuration is always present.
        if (mMraidConfig != null) {
            createAndShowRichMedia(activity);
        } else {
            createAndShowDialog(activity);
        }

    }

    /**
     * Called when we have a mraid-based rich media.
     *
     * @param activity Activity to use.
     */
    void createAndShowRichMedia(final Activity activity) {
        if (mMraidConfig != null) {
            // Creates the interstitial at most once per instance, so a repeated display call does
            // not build a second one. Showing happens later, in mraidInterstitialLoaded.
            if (mMraidInterstitial == null) {
                createMraidInterstitial(activity);
            }
        }
    }

    /**
     * Called when we have simple dialog happy case.
     *
     * @param activity Activity to use.
     */
    void createAndShowDialog(final Activity activity) {
        // A null continueText marks the two button form, since the two button constructor leaves
        // it null. A single button config passes null yes and no texts, which only this branch
        // avoids.
        if (mDialogConfig.continueText == null) {
            mDialogFactory.showRewardedOfferDialog(activity, mDialogConfig.message, mDialogConfig.yesText,
                    mDialogConfig.noText, this);
        } else {
            mDialogFactory.showRewardedConfirmationDialog(activity, mDialogConfig.continueText, mDialogConfig.message,
                    this);
        }
    }
    
    /**
     * Utility function to setup MRAID interstitial.
     *
     * @param activity Activity to display rich media in.
     */
    void createMraidInterstitial(final Activity activity) {
        if (mMraidConfig != null) {
            // Passes an empty feature array and a null final argument. This object is the
            // listener, so every load, hide and button event comes back to the callbacks below.
            mMraidInterstitial = mMraidInterstitialFactory.createInterstitial(activity, BASE_URL, mMraidConfig.script, BACKGROUND_COLOR,
                new String[]{}, this, null);
        }
    }

    /**
     * Subclasses should implement this in order to be given a callback when the 
     * user makes a choice in a rich media dialog.
     *
     * @param wasViewed True if the user chose to view the ad for reward.
     */
    protected abstract void onUserResponse(boolean wasViewed);

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        // Shows the stored interstitial rather than the argument; it relies on
        // createMraidInterstitial having assigned the field before the load callback arrives.
        mMraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
    }

    /**
     * Takes the same actions as mraidInterstitialRejectPressed.
     */
    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // Hiding counts as a decline, so closing the interstitial reports false just like the
        // reject button. A reject that also hides may report twice.
        onUserResponse(false);
    }

    /**
     * A load failure reports nothing, so onUserResponse is never called and the subclass gets no
     * answer for this dialog.
     */
    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        // Empty.
    }

    /**
     * Reports that the user declined.
     */
    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(false);
    }

    /**
     * Reports that the user accepted.
     */
    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(true);
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
        // Empty.
    }
}
