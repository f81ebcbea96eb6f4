package com.peltabex.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Reward;

/**
 * What the game's listener is told about a rewarded ad that was completed: the zone's reward, to
 * grant to the player.
 */
public class RewardedInfo {
    @Nullable public final String rewardItem;
    public final int rewardItemId;
    public final int rewardAmount;

    /**
     * The values are copied once from the zone's Reward, so the game sees them as they were at
     * that moment.
     */
    public RewardedInfo(@NonNull Reward reward) {
        this.rewardItem = reward.rewardItem;
        this.rewardItemId = reward.rewardItemId;
        this.rewardAmount = reward.rewardAmount;
    }
}
