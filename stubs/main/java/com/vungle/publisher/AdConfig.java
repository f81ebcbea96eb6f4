// Stand-in for the Vungle SDK's ad config; nothing here reads it.
package com.vungle.publisher;

public class AdConfig {
    public void setIncentivized(boolean incentivized) {
    }
}
