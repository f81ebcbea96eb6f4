package com.peltabex.mediation.api;

import android.support.annotation.NonNull;

/**
 * Takes what it needs from each parsed reply.
 */
public interface ResponseHandler {
    /** @return true when the reply held something for this handler. */
    boolean handleResponse(@NonNull Response response);

    /** Runs after every handler has seen the reply, when any of them handled it. */
    void onPostHandle(@NonNull Response response);
}
