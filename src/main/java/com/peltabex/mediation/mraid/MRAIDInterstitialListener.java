package com.peltabex.mediation.mraid;

/**
 * What an {@link MRAIDInterstitial} reports: its creative loaded or failed, it was shown or
 * hidden, and the creative's accept, reject and replay requests.
 */
public interface MRAIDInterstitialListener {
    /**
     * Called once per interstitial, on the view's first page finish.
     */
    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    /**
     * Called on every dismissal, after the view has been destroyed.
     */
    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial);
}
