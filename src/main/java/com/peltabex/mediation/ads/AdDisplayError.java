package com.peltabex.mediation.ads;

/**
 * Why an ad was not displayed; {@link #value} is the code the display-failed report carries.
 */
public enum AdDisplayError {
    /**
     * These values are sent to the server, so each must stay as the server reads it.
     */
    NetworkError(1),
    UnexpectedError(2),
    ZoneDisabled(3),
    ZoneNotLoaded(4);

    public final int value;

    AdDisplayError(int value) {
        this.value = value;
    }
}
