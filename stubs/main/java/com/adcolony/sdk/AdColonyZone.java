// Stand-in for the AdColony SDK's zone, handed to a request that went unfilled.
package com.adcolony.sdk;

public class AdColonyZone {
}
