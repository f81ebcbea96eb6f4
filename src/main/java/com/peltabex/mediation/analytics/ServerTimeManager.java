package com.peltabex.mediation.analytics;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

import java.util.Date;

/**
 * Asks the server for its time; a reply that carries it goes to the game's timeUpdated.
 */
public class ServerTimeManager implements ResponseHandler {
    @NonNull private final API mApi;
    @NonNull private final FuseSDKListener mListener;

    public ServerTimeManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    public void updateServerTime() {
        // No listener; handleResponse takes the time from any reply that carries one.
        mApi.updateServerUTCTime(null);
    }

    /**
     * The reply's server time is in seconds since 1970; a reply without one has -1.
     */
    @Override
    public boolean handleResponse(@NonNull Response response) {
        // A negative time means this reply carries none, and false is returned for it.
        if (response.serverTime < 0) {
            return false;
        }
        // Seconds to ms, with 1000L keeping the product a long, e.g. 1500 s gives 1500000 ms.
        mListener.timeUpdated(new Date(response.serverTime * 1000L));
        return true;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
