// Stand-in for the MoPub SDK's reward, handed to the rewarded video listener on completion.
package com.mopub.common;

public class MoPubReward {
}
