/*
 * Copies per-action on/off flags from a server response into the API object, one call per entry.
 * Any non-null actions map, even an empty one, marks the response handled; the post-handle step
 * does nothing.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

/**
 * Store action enable/disable states.
 */
public class ActionBlockHandler implements ResponseHandler {

    @NonNull private final API mApi;

    public ActionBlockHandler(@NonNull API api) {
        mApi = api;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        if (response.actions != null) {
            handled = true;
            // Each key is an integer action code, converted to an ActionType before being passed
            // along with its flag.
            for (Integer actionId : response.actions.keySet()) {
                boolean isAllowed = response.actions.get(actionId);
                mApi.setActionEnabled(ActionType.fromValue(actionId), isAllowed);
            }
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
