package com.peltabex.mediation.caching;

import android.support.annotation.Nullable;

/**
 * The outcome of saving or refreshing a file in the cache. errorCode is
 * {@link CacheManager#FILE_SUCCESSFULLY_DOWNLOADED} on success, otherwise the status to report.
 */
public class CacheResult {
    /**
     * This is the only nullable field, so a result can carry no download timestamp.
     */
    @Nullable public final Long downloadTimestamp;
    public final long downloadDuration;
    /**
     * As an int, fileSize cannot represent a size above Integer.MAX_VALUE.
     */
    public final int fileSize;
    public final int errorCode;

    public CacheResult(@Nullable Long downloadTimestamp, long downloadDuration, int fileSize, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
    }
}
