/*
 * A dialog shown after a rewarded ad that remembers which display request it belongs to. The
 * package-level display stores the request before showing the dialog. The first user response
 * clears the stored request and then tells that request the post-roll closed, so later responses
 * find nothing and do nothing.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Tells the user, after a rewarded ad, that the reward was earned. Its first close ends the
 * display request.
 */
public class Postroll extends RichMediaDialog {
    @Nullable
    private AdDisplayRequest mAdDisplayRequest;

    public Postroll(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                    @NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mraidInterstitialFactory, dialogFactory);
    }

    void display(@NonNull Activity activity, @NonNull AdDisplayRequest adDisplayRequest) {
        mAdDisplayRequest = adDisplayRequest;
        display(activity);
    }

    @Override
    protected void onUserResponse(boolean wasViewed) {
        AdDisplayRequest request = mAdDisplayRequest;
        // Cleared before notifying, so a response that arrives during or after onPostrollClosed
        // cannot notify a second time.
        mAdDisplayRequest = null;
        if (request != null) {
            request.onPostrollClosed();
        }
    }
}
