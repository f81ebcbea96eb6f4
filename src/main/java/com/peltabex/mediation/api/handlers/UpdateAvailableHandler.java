/*
 * Compares the latest SDK version named in a response with the version given at construction and
 * logs a public error-level message when the response's version is newer.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.log.FuseLog;

/**
 * Log a message if a newer version is available.
 */
public class UpdateAvailableHandler implements ResponseHandler {

    private final APIVersion mCurrentVersion;

    public UpdateAvailableHandler(APIVersion currentVersion) {
        mCurrentVersion = currentVersion;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        if (response.latestVersion != null) {
            // A result above zero means the response's version is newer; equal or older versions
            // log nothing and leave handled false.
            if (response.latestVersion.compareTo(mCurrentVersion) > 0) {
                handled = true;
                FuseLog.public_e(
                        "FuseSDK",
                        "A newer version of the SDK is available (" +
                                response.latestVersion.toString() +
                                ")"
                );
            }
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
