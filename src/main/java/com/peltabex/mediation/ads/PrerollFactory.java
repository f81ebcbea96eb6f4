/*
 * Turns a reward's preroll settings into a Preroll, or null when there is nothing to show. A rich
 * media script adds an MRAID config beside the dialog config built from the two button strings and
 * the message. The shared interstitial and dialog factories are handed to the Preroll.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Reward;

public class PrerollFactory
{
    @NonNull
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull
    private final DialogFactory mDialogFactory;

    public PrerollFactory(@NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory)
    {
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }
    
    @Nullable
    public Preroll create(@Nullable Reward reward, String leftButton, String rightButton)
    {
        RichMediaDialog.MraidConfig mraidConfig = null;
        // Null results from a null reward or from a reward with neither a preroll message nor a
        // rich media preroll.
        if (reward != null && (reward.hasPreRollMessage() || reward.hasRichMediaPreroll()))
        {
            if (reward.hasRichMediaPreroll())
            {
                mraidConfig = new RichMediaDialog.MraidConfig(reward.richMediaPrerollScript);
            }
            // The two button strings go into the dialog config in parameter order, followed by the
            // reward's message.
            return new Preroll(mraidConfig, new RichMediaDialog.DialogConfig(leftButton, rightButton, reward.preRollMessage), mMraidInterstitialFactory, mDialogFactory);
        }
        return null;
    }
}
