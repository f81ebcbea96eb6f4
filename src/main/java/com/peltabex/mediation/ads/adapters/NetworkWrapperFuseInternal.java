package com.peltabex.mediation.ads.adapters;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Base of the SDK's own ads. Their content comes in the server's ad bodies, so the adapter tracks
 * its expiry and consumed state and asks for new content when it needs it.
 */
public abstract class NetworkWrapperFuseInternal extends NetworkWrapper {

    /**
     * True when the content is a VAST tag that must be fetched again for each display.
     */
    public boolean getNeedsVastContent() {
        // By default, content from one ad body serves later displays too.
        return false;
    }

    /**
     * True when the parameters carry the content this ad needs to load.
     */
    public abstract boolean verifyParameters(@NonNull HashMap<String, String> parameters);

    @Override
    public boolean adAdapterShouldHandleExpiryAndConsumedState() {
        // Subclasses whose content is tracked elsewhere, as FuseVastAdAdapter's is by its cache,
        // return false again.
        return true;
    }
}
