package com.peltabex.mediation.ads.model;

/**
 * Why a zone has no ad after loading; {@link #value} is the code the check-ad-fail report and the
 * game's availability response carry.
 */
public enum FuseCheckAdError {
    CHECKAD_NO_FILL(1),
    CHECKAD_WATERFALL_EMPTY(2),
    CHECKAD_WATERFALL_DISABLED(3),
    CHECKAD_WATERFALL_TIMEOUT(4);

    /**
     * Explicit codes 1 to 4, so reordering the constants leaves the reports unchanged.
     */
    public final int value;

    FuseCheckAdError(int value) {
        this.value = value;
    }
}
