/*
 * Holds a provider's place with no network behind it: every load fails with an adapter error,
 * availability is always false, and every display fails.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;

/**
 * Stands in the waterfall for a provider whose class this build lacks: it never has an ad.
 */
public class UnknownNetwork extends NetworkWrapper {

    public static final String name = "Unknown";

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config) {
        // Reports an adapter error rather than no fill.
        onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void displayAd() {
        onAdFailedToDisplay();
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }
}
