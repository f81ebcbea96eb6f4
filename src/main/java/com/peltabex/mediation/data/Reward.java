/*
 * Holds one ad zone's reward as read from the server: its zone, the item and amount granted, and
 * the optional messages and rich media scripts for before and after the ad. createFromValues fills
 * it from a string map through HashMapCaster. The has* methods tell callers which of the optional
 * texts are present.
 */
package com.peltabex.mediation.data;

import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

/**
 * The reward the server attaches to an ad zone, with the messages or rich media shown before and
 * after its ad.
 */
public class Reward {
    public final int zoneId;
    @Nullable public final String preRollMessage;
    @Nullable public final String postRollMessage;
    /**
     * Filled from the preroll_script value, the rich media shown before the ad; the postroll field
     * below comes from postroll_script.
     */
    @Nullable public final String richMediaPrerollScript;
    @Nullable public final String richMediaPostrollScript;
    @Nullable public final String rewardItem;
    public final int rewardItemId;
    public final int rewardAmount;

    public Reward(int zoneId, @Nullable String preRollMessage, @Nullable String postRollMessage,
                  @Nullable String richMediaPrerollScript, @Nullable String richMediaPostrollScript,
                  @Nullable String rewardItem, int rewardItemId, int rewardAmount) {
        this.zoneId = zoneId;
        this.preRollMessage = preRollMessage;
        this.postRollMessage = postRollMessage;
        this.richMediaPrerollScript = richMediaPrerollScript;
        this.richMediaPostrollScript = richMediaPostrollScript;
        this.rewardItem = rewardItem;
        this.rewardItemId = rewardItemId;
        this.rewardAmount = rewardAmount;
    }

    public static Reward createFromValues(HashMap<String, String> map) {
        final HashMapCaster caster = new HashMapCaster(map);
        // The map keys differ from the field names: item, item_id and amount become rewardItem,
        // rewardItemId and rewardAmount.
        return new Reward(caster.getInt("zone_id"), caster.get("preroll_message"), caster.get("postroll_message"),
                caster.get("preroll_script"), caster.get("postroll_script"),
                caster.get("item"), caster.getInt("item_id"), caster.getInt("amount"));
    }

    public boolean hasPreRollMessage() {
        // True unless StringUtil.isNullOrEmpty holds for the message; each has* method applies the
        // same test to its own field.
        return !StringUtil.isNullOrEmpty(preRollMessage);
    }

    public boolean hasPostRollMessage() {
        return !StringUtil.isNullOrEmpty(postRollMessage);
    }

    public boolean hasRichMediaPreroll() {
        return !StringUtil.isNullOrEmpty(richMediaPrerollScript);
    }

    public boolean hasRichMediaPostroll() {
        return !StringUtil.isNullOrEmpty(richMediaPostrollScript);
    }
}
