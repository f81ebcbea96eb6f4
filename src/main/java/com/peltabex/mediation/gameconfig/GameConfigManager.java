/*
 * Holds the game configuration as a string-to-string map that starts empty, hands out lookups by
 * key and a copy of the whole map, and lets the map be replaced wholesale.
 */
package com.peltabex.mediation.gameconfig;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

public class GameConfigManager {
    private HashMap<String, String> gameConfig;

    public GameConfigManager() {
        super();
        this.gameConfig = new HashMap<>();
    }

    @NonNull
    public HashMap<String, String> getAll() {
        // A copy is returned, so callers can change the result without altering the stored
        // configuration.
        return new HashMap<>(gameConfig);
    }

    @Nullable
    public String getValue(@NonNull String key) {
        return gameConfig.get(key);
    }

    /**
     * Stores the given map itself, so later changes made by the caller show through getValue and
     * getAll.
     */
    public void setGameConfig(HashMap<String, String> config) {
        gameConfig = config;
    }
}
