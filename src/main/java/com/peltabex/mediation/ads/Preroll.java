package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Asks the user, before a rewarded ad, whether to watch it for the reward. The first answer goes
 * to the display request; later ones (a dismiss after a button) are dropped.
 */
public class Preroll extends RichMediaDialog {
    @Nullable
    private AdDisplayRequest mAdDisplayRequest;

    public Preroll(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                   @NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mraidInterstitialFactory, dialogFactory);
    }

    /**
     * Keeps the request that the dialog's first answer goes to, then shows the dialog.
     */
    void display(@NonNull Activity activity, @NonNull AdDisplayRequest adDisplayRequest) {
        mAdDisplayRequest = adDisplayRequest;
        display(activity);
    }

    @Override
    protected void onUserResponse(boolean wasViewed) {
        // The request is cleared before it is called, so any later answer finds null and is
        // dropped, even one that arrives from inside the callback.
        AdDisplayRequest request = mAdDisplayRequest;
        mAdDisplayRequest = null;
        if (request != null) {
            request.onPrerollClosed(wasViewed);
        }
    }
}
