/*
 * Overrides API endpoint URLs with entries from the response's DNS map. Each Endpoint value is
 * looked up by its name; endpoints without an entry keep their current URL, and map keys that
 * match no endpoint are ignored.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.Endpoint;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

/**
 * Reconfigure API endpoints.
 */
public class DNSHandler implements ResponseHandler {

    @NonNull private final RequestBuilder mRequestBuilder;

    public DNSHandler(@NonNull RequestBuilder requestBuilder) {
        mRequestBuilder = requestBuilder;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // A non-null map marks the response handled even when none of its keys matches an
        // endpoint.
        if (response.dnsEntries != null) {
            handled = true;

            for (Endpoint endpoint : Endpoint.values()) {
                String endpointUrl = response.dnsEntries.get(endpoint.name);
                if (endpointUrl != null) {
                    mRequestBuilder.setEndpointUrl(endpoint, endpointUrl);
                }
            }
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
