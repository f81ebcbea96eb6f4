// Stand-in for the IronSource SDK's placement, handed to the rewarded listener with a reward.
package com.ironsource.mediationsdk.model;

public class Placement {
}
