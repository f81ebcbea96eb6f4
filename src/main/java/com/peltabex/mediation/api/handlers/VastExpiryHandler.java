/*
 * Prunes the on-disk VAST video cache when a response sets an expiry in days. Each file in
 * "fuse_vast_cache" under the current activity's cache directory whose last-modified time is older
 * than now minus that many days is deleted, then the counts and sizes of deleted and kept files
 * are logged. When there is no activity, nothing is scanned but the response still counts as
 * handled.
 */
package com.peltabex.mediation.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.log.FuseLog;

import java.io.File;
import java.util.Date;

public class VastExpiryHandler implements ResponseHandler {
    private static final String TAG = "VastExpiryHandler";
    /**
     * Set from each response that carries an expiry, and read only within that same call.
     */
    private Integer maxAgeInDays;

    private ActivityProvider activityProvider;

    public VastExpiryHandler(@NonNull ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * Returns true only when the file is older than the bound and the delete succeeds; a failed
     * delete is logged as a warning and returns false, so the caller counts the file as remaining.
     */
    private boolean deleteFileIfOld(@NonNull File f, long earliestTimestampToKeep) {
        long timeLastModified = f.lastModified();
        if (timeLastModified < earliestTimestampToKeep) {
            boolean didDelete = f.delete();
            if (didDelete) {
                return true;
            } else {
                FuseLog.w(TAG, "Failed to delete file: " + f.toString());
            }
        }
        return false;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {

        boolean handled = false;

        if (response.vastExpiryDays != null) {
            handled = true;
            maxAgeInDays = response.vastExpiryDays;
            int totalCachedVideos = 0;
            int totalDeletedVideos = 0;
            long totalBytesDeleted = 0;
            long totalBytesRemaining = 0;

            Activity context = activityProvider.get();
            if (context != null) {
                File vastCacheRoot = new File(context.getCacheDir(), "fuse_vast_cache");

                Date now = new Date();
                // The 24L literal makes the product a long, so large day counts don't overflow
                // int; 7 days, for example, gives 7 * 86,400,000 = 604,800,000 ms before now.
                long earliestBound = now.getTime() - (maxAgeInDays * 24L * 60 * 60 * 1000);

                if (vastCacheRoot.exists() && vastCacheRoot.isDirectory()) {
                    File[] cacheContents = vastCacheRoot.listFiles();
                    for (File file : cacheContents) {
                        totalCachedVideos++;
                        // Length is read before the delete attempt, because File.length reports
                        // zero once the file is gone.
                        long fileLength = file.length();
                        boolean didDelete = deleteFileIfOld(file, earliestBound);
                        if (didDelete) {
                            totalDeletedVideos++;
                            totalBytesDeleted += fileLength;
                        } else {
                            totalBytesRemaining += fileLength;
                        }
                    }
                }
                FuseLog.d(TAG, "Found: " + totalCachedVideos + " cached videos, deleted: " + totalDeletedVideos);
                // Byte totals are divided by 1000 for kilobytes, e.g. 2,500,000 deleted bytes
                // prints as 2500.0KB.
                FuseLog.d(TAG, "Deleted: " + (totalBytesDeleted / 1000.0f) + "KB.  Remaining Cache: " + (totalBytesRemaining / 1000.0f) + "KB");
            }
        }
        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
