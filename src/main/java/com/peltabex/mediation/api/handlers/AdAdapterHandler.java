/*
 * Feeds ad-adapter settings from a server response into the shared adapter collection and ad
 * loader. handleResponse applies an optional global provider timeout, creates adapters from any
 * configs and then applies any parameters to the collection. onPostHandle then schedules adapter
 * auto-initialisation on the main thread.
 */
package com.peltabex.mediation.api.handlers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.caching.VastCacheManager;

/**
 * Process AdAdapter configs and parameters.
 */
public class AdAdapterHandler implements ResponseHandler {

    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdLoader mAdLoader;
    @NonNull private final VastCacheManager mVastCacheManager;

    public AdAdapterHandler(@NonNull AdAdapterCollection adAdapterCollection,
                            @NonNull AdLoader adLoader,
                            @NonNull VastCacheManager vastCacheManager) {
        mAdAdapterCollection = adAdapterCollection;
        mAdLoader = adLoader;
        mVastCacheManager = vastCacheManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // Setting the timeout does not set handled, so a response carrying only a timeout returns
        // false.
        if (response.globalProviderTimeout != null) {
            mAdLoader.setGlobalTimeout(response.globalProviderTimeout);
        }

        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            handled = true;
            mAdAdapterCollection.createAdAdapters(response.adAdapterConfigs);
        }

        // Null and empty arrays are both skipped; within one response, configs are passed to the
        // collection before parameters.
        if (response.adAdapterParameters != null && response.adAdapterParameters.length > 0) {
            handled = true;
            mAdAdapterCollection.updateAdAdapterParameters(response.adAdapterParameters);
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // A Handler bound to the main Looper is passed, so the scheduled initialisation runs on
        // the UI thread whichever thread delivered the response.
        mAdAdapterCollection.scheduleAdapterAutoInit(
                new Handler(Looper.getMainLooper())
        );
    }
}
