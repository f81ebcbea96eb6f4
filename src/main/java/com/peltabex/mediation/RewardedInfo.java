package com.peltabex.mediation;

/**
 * What the game's listener is told about a rewarded ad that was completed.
 */
public class RewardedInfo {
}
