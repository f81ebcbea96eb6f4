package com.peltabex.mediation.analytics;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;

/**
 * The player's progress: how many times the game has been played, and the resources the player
 * has bought or earned.
 */
public class GameProgressManager {
    /**
     * Set once at construction; it does not change during the run.
     */
    private final int mPlayNumber;
    @NonNull private final API mApi;

    public GameProgressManager(int playNumber, @NonNull API api) {
        mPlayNumber = playNumber;
        mApi = api;
    }

    /**
     * @return the number of times the game has been run, this run included
     */
    public int gamesPlayed() {
        return mPlayNumber;
    }

    /**
     * @param type  the game's own number for the kind of resource
     * @param value the amount the player now has
     */
    public void registerResource(int type, int value) {
        // Sent with no listener, so a failed send is not reported back.
        mApi.registerResource(type, value, null);
    }
}
