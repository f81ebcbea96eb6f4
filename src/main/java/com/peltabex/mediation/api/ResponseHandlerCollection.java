package com.peltabex.mediation.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The handlers every parsed reply goes through.
 */
public class ResponseHandlerCollection {

    private final List<ResponseHandler> mHandlers = new ArrayList<>();

    public void addHandlers(@NonNull ResponseHandler[] handlers) {
        // Handlers run in the order added, and adding the same handler twice makes it run twice.
        Collections.addAll(mHandlers, handlers);
    }

    /**
     * Every handler's handleResponse runs; then, when any of them handled the reply, every
     * handler's onPostHandle.
     */
    public void handleResponse(@NonNull Response response) {
        boolean handled = false;
        for (ResponseHandler handler : mHandlers) {
            // The |= (rather than ||) keeps every handler seeing the reply after one has already
            // handled it.
            handled |= handler.handleResponse(response);
        }
        // When no handler handled the reply, onPostHandle is skipped for all of them.
        if (handled) {
            for (ResponseHandler handler : mHandlers) {
                handler.onPostHandle(response);
            }
        }
    }
}
