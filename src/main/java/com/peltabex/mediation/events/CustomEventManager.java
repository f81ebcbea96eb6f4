package com.peltabex.mediation.events;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.log.FuseLog;

public class CustomEventManager {
    private static final String TAG = "CustomEvents";

    private final API mApi;

    /**
     * Constructor for the CustomEventManager.
     *
     * @param api A valid API instance
     */
    public CustomEventManager(@NonNull API api) {
        mApi = api;
    }


    /**
     * Register a custom event of type Integer
     *
     * @param eventId Custom Event ID number between 1 and 10
     * @param value   Integer value
     * @return true if event was registered, false otherwise
     */
    public boolean registerCustomEvent(@IntRange(from = 1, to = 10) int eventId,
                                       int value) {
        boolean result = true;

        // Checked at run time because the @IntRange annotation is only a lint hint and does not
        // stop out-of-range ids from compiling. Ids 1 to 10 are kept for integer events and 11 to
        // 20 for string events, so each overload rejects the other's range.
        if (eventId < 1 || eventId > 10) {
            FuseLog.public_e(TAG, "Custom event id for ints must be between 1 and 10.");
            result = false;
        } else {
            // The result is true once the call is handed to the API. It does not mean the server
            // accepted the event.
            mApi.registerCustomEvent(eventId, value, null);
        }

        return result;
    }

    /**
     * Register a custom event of type String
     *
     * @param eventId Custom Event ID number between 11 and 20
     * @param value   String value
     * @return true if event was registered, false otherwise
     */
    public boolean registerCustomEvent(@IntRange(from = 11, to = 20) int eventId,
                                       @NonNull String value) {
        boolean result = true;

        // This range is disjoint from the integer overload's 1 to 10, so a given id always names
        // an event of one value type.
        if (eventId < 11 || eventId > 20) {
            FuseLog.public_e(TAG, "Custom event id for Strings must be between 11 and 20.");
            result = false;
        } else {
            mApi.registerCustomEvent(eventId, value, null);
        }

        return result;
    }
}
