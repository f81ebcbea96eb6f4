/*
 * Stores the game configuration map from a server response, then tells the SDK listener. A null or
 * empty map is not stored, yet onPostHandle still calls gameConfigurationReceived with no
 * condition.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.gameconfig.GameConfigManager;

/**
 * Store global game configs.
 */
public class GameConfigHandler implements ResponseHandler {

    @NonNull private final GameConfigManager mGameConfigManager;
    private final FuseSDKListener mListener;

    public GameConfigHandler(@NonNull GameConfigManager gameConfigManager,
                             @NonNull FuseSDKListener listener) {
        mGameConfigManager = gameConfigManager;
        mListener = listener;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // Skipping an empty map keeps a previously stored config from being replaced; the response
        // then returns false.
        if (response.gameConfig != null && response.gameConfig.size() > 0) {
            handled = true;
            mGameConfigManager.setGameConfig(response.gameConfig);
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        mListener.gameConfigurationReceived();
    }
}
