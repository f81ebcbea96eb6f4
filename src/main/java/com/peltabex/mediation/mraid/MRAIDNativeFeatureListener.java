package com.peltabex.mediation.mraid;

/**
 * Handles the native features a creative asks for.
 */
public interface MRAIDNativeFeatureListener {
    /**
     * The creative asked to open a URL (mraid.open).
     */
    void mraidNativeFeatureOpenBrowser(String url);
}
