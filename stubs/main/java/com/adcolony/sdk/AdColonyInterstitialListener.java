// Stand-in for the AdColony SDK's interstitial listener.
package com.adcolony.sdk;

/**
 * This is an interface here, while the SDK's listener is an abstract class.
 */
public interface AdColonyInterstitialListener {
    void onClicked(AdColonyInterstitial interstitial);

    void onClosed(AdColonyInterstitial interstitial);

    void onOpened(AdColonyInterstitial interstitial);

    void onRequestFilled(AdColonyInterstitial interstitial);

    void onRequestNotFilled(AdColonyZone zone);
}
