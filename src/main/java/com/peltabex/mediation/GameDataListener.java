package com.peltabex.mediation;

import java.util.HashMap;

/**
 * The game's listener for game data requests; code is the request id the request returned.
 */
public interface GameDataListener {
    /**
     * Sent for both request kinds; match code against the ids from setGameData and getGameData.
     */
    void gameDataError(FuseError error, int code);

    void gameDataReceived(String id, HashMap<String, String> data, int code);

    void gameDataSetAcknowledged(int code);
}
