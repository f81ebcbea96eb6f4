/*
 * Replaces the ad zones in the shared zone collection with those from a server response;
 * post-handling does nothing.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

/**
 * Manage AdZone configs from the API response.
 */
public class AdZoneHandler implements ResponseHandler {

    private final AdZoneCollection mAdZoneCollection;

    public AdZoneHandler(AdZoneCollection adZones) {
        mAdZoneCollection = adZones;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // Empty arrays are skipped as well as null ones, so a response never replaces the stored
        // zones with an empty list and returns false instead.
        if (response.adZones != null && response.adZones.length > 0) {
            handled = true;
            mAdZoneCollection.setAdZones(response.adZones);
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
