/*
 * Holds immutable VAST cache settings, replacing each null constructor argument with a default.
 * The no-argument constructor passes all nulls, so every field takes its default. The byte size
 * and the millisecond TTL are derived once at construction, and equals and hashCode use the same
 * four fields.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.Nullable;

/**
 * Configurable parameters for the VAST cache.
 */
public class VastCacheConfig {
    // defaults
    private static final int DEFAULT_NUM_CACHE_ON_CELL = 1;
    private static final int DEFAULT_NUM_CACHE_ON_WIFI = 3;
    private static final int DEFAULT_CACHE_SIZE_MB = 100;
    // 3 hours
    private static final int DEFAULT_TTL = 3 * 60 * 60 * 1000;
    private static final float DEFAULT_HIGH_PRESSURE_THRESHOLD = .8f;

    public final int numCacheOnCell;
    public final int numCacheOnWifi;
    public final int cacheSizeMb;
    /**
     * Derived from cacheSizeMb in the constructor rather than passed in.
     */
    public final long cacheSizeBytes;
    /**
     * Milliseconds, or -1 passed through unchanged.
     */
    public final int ttl;
    public final float highDiskPressureThreshold;

    public VastCacheConfig() {
        this(null, null, null, null, null);
    }

    public VastCacheConfig(@Nullable final Integer numCacheOnCell,
                           @Nullable final Integer numCacheOnWifi,
                           @Nullable final Integer cacheSizeMb,
                           @Nullable final Integer ttl,
                           @Nullable final Float highDiskPressureThreshold)
    {
        this.numCacheOnCell = numCacheOnCell != null ? numCacheOnCell : DEFAULT_NUM_CACHE_ON_CELL;
        this.numCacheOnWifi = numCacheOnWifi != null ? numCacheOnWifi : DEFAULT_NUM_CACHE_ON_WIFI;
        this.cacheSizeMb = cacheSizeMb != null ? cacheSizeMb : DEFAULT_CACHE_SIZE_MB;
        // The long literals make the multiplication 64-bit, so large sizes do not wrap as int; the
        // default 100 gives 100,000,000 bytes, using 1000 rather than 1024.
        this.cacheSizeBytes = this.cacheSizeMb * 1000l * 1000l;
        // -1 is checked before scaling so it stays -1 instead of becoming -1000; any other value
        // is seconds, for example 60 becomes 60,000.
        if (ttl != null && ttl == -1) {
            this.ttl = -1;
        } else {
            this.ttl = ttl != null ? ttl * 1000 : DEFAULT_TTL;
        }
        this.highDiskPressureThreshold = highDiskPressureThreshold != null ? highDiskPressureThreshold : DEFAULT_HIGH_PRESSURE_THRESHOLD;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VastCacheConfig that = (VastCacheConfig) o;

        if (numCacheOnCell != that.numCacheOnCell) return false;
        if (numCacheOnWifi != that.numCacheOnWifi) return false;
        if (cacheSizeMb != that.cacheSizeMb) return false;
        return ttl == that.ttl;

    }

    @Override
    public int hashCode() {
        // Combines, with the 31 multiplier, the same fields that equals compares, so equal configs
        // get equal hashes.
        int result = numCacheOnCell;
        result = 31 * result + numCacheOnWifi;
        result = 31 * result + cacheSizeMb;
        result = 31 * result + ttl;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VastCacheConfig: [");
        sb.append("Cache on cell: ").append(numCacheOnCell)
                .append(", wifi: ").append(numCacheOnWifi)
                .append(", cacheSize: ").append(cacheSizeMb).append(" Mb, ttl: ").append(ttl)
                .append("s").append("]");
        return sb.toString();
    }
}
