/*
 * Turns a reward's postroll settings into a Postroll, or null when there is nothing to show. A
 * rich media script yields an MRAID config alongside the dialog config. Both shared factories are
 * passed on, so the Postroll can build its interstitial or dialog.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Reward;

public class PostRollFactory
{
    @NonNull
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull
    private final DialogFactory mDialogFactory;

    public PostRollFactory(@NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory)
    {
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    @Nullable
    public Postroll create(@Nullable Reward reward, String rightButton)
    {
        RichMediaDialog.MraidConfig mraidConfig = null;
        // Null results from a null reward or from a reward with neither a message nor rich media.
        // A rich media reward still gets a dialog config, even with no message.
        if (reward != null && (reward.hasPostRollMessage() || reward.hasRichMediaPostroll()))
        {
            if (reward.hasRichMediaPostroll())
            {
                mraidConfig = new RichMediaDialog.MraidConfig(reward.richMediaPostrollScript);
            }
            return new Postroll(mraidConfig, new RichMediaDialog.DialogConfig(rightButton, reward.postRollMessage), mMraidInterstitialFactory, mDialogFactory);
        }
        return null;
    }
}
