package com.peltabex.mediation.caching;

/**
 * Why a file left the cache; the id is the reason the deletion report carries.
 */
public enum DeleteReason {
    Disk_Pressure(1),
    FAILURE(2);

    /**
     * Reports carry this id, not the ordinal, so the constants may be reordered.
     */
    public final int id;

    DeleteReason(int id) {
        this.id = id;
    }
}
