// Stand-in for the AdColony SDK's reward, handed to the reward listener when a shown ad finishes.
package com.adcolony.sdk;

public class AdColonyReward {
}
