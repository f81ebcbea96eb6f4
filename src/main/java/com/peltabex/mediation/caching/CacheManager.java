/*
 * Keeps a directory of downloaded files under the given root as a cache. An in-memory AssetList of
 * known assets is mirrored to a JSON manifest file in the same directory. Each asset is keyed by
 * its file size followed by its file name. saveFile, updateFile, markFileAsDisplayed and
 * deleteAsset each change that list and then rewrite the whole manifest through CacheManifest. The
 * constructor loads the saved manifest, so knownAssets is set before any other method runs;
 * startup then removes files on disk that no known asset lists. Timestamps and expiry come from
 * the injected TimeProvider, and each deletion is reported to the Listener and to an optional
 * AssetDeleteListener.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class CacheManager {

    private static final String TAG = "Cache - CacheManager";
    static final String CACHE_DIRECTORY = "fuseCache";
    static final String MANIFEST_FILE = "manifest.json";
    /**
     * Result codes carried in the last CacheResult argument: saveFile returns the first after a
     * complete download, and updateFile returns the second when the asset was already known.
     */
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    public static final int FILE_ALREADY_CACHED = 1001;
    @NonNull
    private final TimeProvider mTime;

    /**
     * Wraps the clocks so they can be replaced. getCurrentTime gives wall-clock milliseconds, used
     * for timestamps and ttl values. getNanoTime is used only to measure durations.
     */
    public static class TimeProvider {

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public long getNanoTime() {
            return System.nanoTime();
        }

        /**
         * A ttl of -1 never lies in the future, so callers check for it (never expires) first.
         */
        public boolean timeIsInFuture(long time) {
            return getCurrentTime() < time;
        }
    }

    /**
     * The id values do not follow declaration order, so code that needs a number for a state
     * should use id, not ordinal().
     */
    public enum FileState {
        Unknown(-1),
        Downloading(5),
        Cached(4),
        Invalid(2),
        Expired(1),
        Consumed(3);

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }

    private AssetList allAssets;

    /**
     * Stays 0 until setDiskPressureThreshold is called, so until then isOverDiskPressureThreshold
     * is true as soon as any cached asset has a nonzero size.
     */
    private long diskPressureThreshold;

    // Ids of assets that are currently being downloaded
    @NonNull
    Set<String> currentlyDownloadingIds;
    // Known assets (preloaded and newly downloaded)
    AssetList knownAssets;
    /**
     * Reads and writes the manifest text: saveManifest writes its serialized form, and
     * loadSavedManifest parses it back.
     */
    @NonNull
    CacheManifest mManifest;

    /**
     * Used as the total in getAvailableDiskSpace, and passed as totalSpace in every deletion
     * report.
     */
    private long mMaxCacheSize;

    /**
     * Null when setupCacheDirectory could not produce a directory.
     */
    @Nullable
    private final File mCacheDir;

    @Nullable
    private AssetDeleteListener mAssetDeleteListener;

    public static interface AssetDeleteListener {

        void onAssetDeleted(final Asset asset);
    }

    @Nullable
    private Timer cleanupTimer;

    @Nullable
    private DebugListener mDebugListener;
    @NonNull
    private final Listener mListener;

    /**
     * Receives one call per asset removed by deleteAsset, after the file is gone and before the
     * manifest is rewritten.
     */
    public interface Listener {
        void onFileDeleted(
                @NonNull final String serveId,
                final float freeSpace,
                final float totalSpace,
                final float fileSize,
                final long deletionTimestamp,
                final long downloadTimestamp,
                final long lastUpdateTimestamp,
                final boolean wasViewed,
                final int priorityScore
        );
    }

    public interface DebugListener {

        void onVastCacheSweepStarted();

        void onVastCacheSweepFinished(@NonNull String report);
    }

    public CacheManager(
            final @NonNull File rootDirectory,
            final @NonNull CacheManifest manifest,
            final @NonNull TimeProvider timeProvider,
            final long maxCacheSize,
            final @NonNull Listener listener
    ) {
        // The directory is prepared before loadSavedManifest runs, because the manifest is read
        // from inside it.
        mCacheDir = setupCacheDirectory(new File(rootDirectory, CACHE_DIRECTORY));
        mManifest = manifest;
        mTime = timeProvider;
        mMaxCacheSize = maxCacheSize;
        currentlyDownloadingIds = new HashSet<String>();
        mListener = listener;
        // Must stay last: it uses mManifest and mCacheDir, which are assigned above.
        loadSavedManifest();
    }

    /**
     * Lets finally blocks close a stream that may be null (when opening failed) or already closed,
     * and swallows the IOException.
     */
    private void closeQuietly(@Nullable final Closeable closeable) {
        if (null == closeable) return;
        try {
            closeable.close();
        }
        catch (IOException e) {
            // ignore
        }
    }

    /**
     * If a plain file occupies the path, it is replaced by a directory. The directory is made
     * readable by its owner only. Returns null when no directory exists afterward; mkdirs on an
     * existing directory changes nothing.
     */
    static File setupCacheDirectory(final File dir) {
        if (dir.isFile()) {
            if (!dir.delete()) {
                FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
            }
        }
        dir.mkdirs();
        dir.setReadable(true, true);
        if (!dir.isDirectory()) {
            FuseLog.e(TAG, "Cache directory could not be created");
            return null;
        } else {
            return dir;
        }
    }

    /**
     * Delete the asset and remove it from the manifest.
     */
    void deleteAsset(final @NonNull Asset asset, final @NonNull DeleteReason reason) {
        // Assets whose id is in the downloading set are left alone, so a file still being written
        // is not removed.
        if (currentlyDownloadingIds.contains(asset.id)) {
            FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }

        FuseLog.v(TAG, "Deleting asset: " + asset);

        // Save current space before the file is deleted.
        final long currentDiskUsage = getCacheUsage();

        // Delete the file from disk
        final File assetFile = asset.toFile(mCacheDir);
        // The result of delete is ignored: the entry is dropped from knownAssets even if the file
        // stayed on disk.
        assetFile.delete();
        knownAssets.remove(asset);

        if (mAssetDeleteListener != null) {
            mAssetDeleteListener.onAssetDeleted(asset);
        }

        // Serve ids are joined with commas, so {"s1","s2"} becomes "s1,s2". wasViewed is true only
        // when lastDisplayedTimestamp is set and positive. The reason's id goes in the
        // priorityScore position.
        mListener.onFileDeleted(
                StringUtil.join(asset.serveIds, ","),
                currentDiskUsage,
                mMaxCacheSize,
                asset.fileSize,
                mTime.getCurrentTime(),
                asset.downloadTimestamp,
                asset.lastUpdateTimestamp,
                asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0,
                reason.id
        );

        // Rewriting the manifest after the removal keeps the entry from reappearing on the next
        // loadSavedManifest.
        saveManifest();
    }

    /**
     * Delete asset if found in manifest.
     */
    public void deleteFile(final @NonNull String fileName, final int filesize, final @NonNull DeleteReason reason) {
        // For example, a file name "a.mp4" with size 1200 gives the key "1200a.mp4".
        final String fileId = generateHash(fileName, filesize);
        // An unknown name and size pair is ignored without any report.
        final Asset a = knownAssets.get(fileId);
        if (a != null) {
            deleteAsset(a, reason);
        }
    }

    /**
     * The key is also the asset's file name on disk, since saveFile writes to new File(mCacheDir,
     * fileId).
     */
    String generateHash(String file, int filesize) {
        return Integer.toString(filesize) + file;
    }

    public AssetList getAllAssets() {
        // Returns a clone rather than the live list held in knownAssets.
        return knownAssets.clone();
    }

    public long getAvailableDiskSpace() {
        // Goes negative when usage exceeds the maximum: with a max of 100 and usage of 120, the
        // result is -20.
        return getMaxCacheSize() - getCacheUsage();
    }

    public long getCacheUsage() {
        // Comes from the known asset list, not from scanning the cache directory.
        return knownAssets.getDiskUsage();
    }

    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    public long getDiskPressureThreshold() {
        return diskPressureThreshold;
    }

    /**
     * If the file is in the cache, returns the timestamp of the file's download time, otherwise null.
     */
    @Nullable
    public Long getDownloadTimestamp(final String fileName, final int fileSize) {
        final String hash = generateHash(fileName, fileSize);
        final Asset asset = knownAssets.get(hash);
        if (asset != null) {
            return asset.downloadTimestamp;
        }
        return null;
    }

    /**
     * Returns the cache state of the file with the given hash.
     */
    public FileState getFileState(final @NonNull String hash) {
        final Asset assetInfo = knownAssets.get(hash);
        if (assetInfo != null) {
            // Expiry is checked before consumption, so an asset that is both expired and consumed
            // reports Expired. A negative ttl (-1) never expires, as in AssetList.
            if (assetInfo.ttl >= 0 && !mTime.timeIsInFuture(assetInfo.ttl)) {
                // Expiry is inclusive: with ttl 1,060,000 and a current time of 1,060,000,
                // timeIsInFuture is false, so the asset is already Expired.
                return FileState.Expired;
            }
            if (assetInfo.isConsumed()) {
                return FileState.Consumed;
            }
            return FileState.Cached;
        } else if (currentlyDownloadingIds.contains(hash)) {
            // Only ids not yet in knownAssets report Downloading; once saveFile puts the asset in
            // the list, the checks above take over.
            return FileState.Downloading;
        } else {
            return FileState.Unknown;
        }
    }

    /**
     * Returns one of the enum {@link com.peltabex.mediation.caching.CacheManager.FileState}
     */
    public FileState getFileState(final @NonNull String fileName, final int filesize) {
        final String fileId = generateHash(fileName, filesize);
        return getFileState(fileId);
    }

    public Uri getLocalUri(final @NonNull String fileName, final int filesize) {
        final String fileId = generateHash(fileName, filesize);
        final Asset a = knownAssets.get(fileId);
        // Precondition: the file must be in knownAssets (getFileState neither Unknown nor
        // Downloading), because the asset is used without a null check.
        return Uri.fromFile(a.toFile(mCacheDir));
    }

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    @NonNull
    File[] getUnknownFiles(final @NonNull Set<String> knownFiles) {
        // With no cache directory, there is nothing to scan, so the result is an empty array.
        if (mCacheDir == null) return new File[0];

        return mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The manifest is excluded by name, so purgeUnknownFiles never deletes it.
                return !knownFiles.contains(filename) && !filename.equals(MANIFEST_FILE);
            }
        });
    }

    public boolean isOverDiskPressureThreshold() {
        // The comparison is strict, so usage equal to the threshold is not over it.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    public void loadSavedManifest() {
        FileInputStream f = null;
        try {
            File manifestFile = new File(mCacheDir, MANIFEST_FILE);
            // A missing manifest is a normal first run: it starts an empty list.
            if (!manifestFile.exists()) {
                knownAssets = new AssetList();
                FuseLog.d(TAG, "No stored manifest");
                return;
            }

            f = new FileInputStream(manifestFile);
            // may return empty instance if unable to parse
            knownAssets = mManifest.deserializeManifest(f);
            FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
            FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());
        }
        catch (IOException ioe) {
            // deserializeManifest handles its own read errors, so this catch covers failures to
            // open the file.
            FuseLog.d(TAG, "Error occured trying to load manifest");
            knownAssets = new AssetList();
        }
        finally {
            closeQuietly(f);
        }
    }

    public void markFileAsDisplayed(final @NonNull String fileName, final int filesize) {
        final String fileId = generateHash(fileName, filesize);
        final Asset assetInfo = knownAssets.get(fileId);
        if (null != assetInfo) {
            // A positive lastDisplayedTimestamp is what deleteAsset later reports as wasViewed.
            assetInfo.lastDisplayedTimestamp = mTime.getCurrentTime();
            // save manifest any time we update lastDisplayedTimestamp, ensuring we don't lose this
            // in case of crash
            saveManifest();
        }
    }

    /**
     * Searches the cache directory for unknown files. Deletes any found.
     *
     * @return the number of deleted files
     */
    int purgeUnknownFiles() {
        // get all files in the cache directory that we are unaware exist
        int purgeCount = 0;
        // Files on disk whose names no known asset claims; the manifest is left out by
        // getUnknownFiles.
        File[] unknown = getUnknownFiles(knownAssets.getAllFilenamesOnDisk());
        for (File unknownFile : unknown) {
            // Files that could not be deleted are not counted.
            if (unknownFile.delete()) {
                ++purgeCount;
            }
        }
        FuseLog.d(TAG, "Deleted " + purgeCount + " unknown files from cache dir");
        return purgeCount;
    }

    @NonNull
    public CacheResult saveFile(
            final String fileName,
            final long ttl,
            final int filesize,
            final String serveId,
            final long timeout,
            final InputStream inputStream
    ) {
        // fileId is both the knownAssets key and the name of the file written below.
        final String fileId = generateHash(fileName, filesize);

        // The nanosecond clock measures the download duration, and the wall clock gives the
        // timestamp stored on the asset.
        long downloadStart_nano = mTime.getNanoTime();
        long timestamp = mTime.getCurrentTime();

        FileOutputStream outputStream = null;
        try {
            File file = new File(mCacheDir, fileId);
            // Opening the stream truncates any earlier file with the same key.
            outputStream = new FileOutputStream(file);

            // Stream data from connection to file.  Abort if the whole download takes longer than
            // the given timeout
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Converts nanoseconds to milliseconds: 2,500,000,000 ns / 1,000,000 = 2500 ms,
                // which is compared with timeout in milliseconds. The check runs before each chunk
                // is written, so a chunk read after the deadline is never written.
                long downloadDuration = (mTime.getNanoTime() - downloadStart_nano) / 1000000;
                if (downloadDuration >= timeout) {
                    // Returns before the asset is added to knownAssets, so the partial file stays
                    // unlisted and the next purgeUnknownFiles deletes it.
                    return new CacheResult(null, downloadDuration, filesize, 402);
                }
                outputStream.write(buffer, 0, read);
            }
            // The input stream is closed here only after a full read; the timeout and error paths
            // leave it open.
            inputStream.close();
            outputStream.close();
        }
        catch (IOException ioe) {
            FuseLog.w(TAG, "An error occured downloading a file");

            long downloadDuration = (mTime.getNanoTime() - downloadStart_nano) / 1000000;
            // An I/O error also returns a null timestamp and records no asset.
            return new CacheResult(null, downloadDuration, filesize, 400);
        }
        finally {
            closeQuietly(outputStream);
        }
        // A relative ttl becomes an absolute time: a timestamp of 1,000,000 with ttl 60,000 stores
        // 1,060,000, while -1 stays -1 and never expires. The download and last-update times are
        // both the download start, and lastDisplayedTimestamp starts null.
        knownAssets.put(
                new Asset(
                        fileId,
                        ttl == -1 ? -1 : timestamp + ttl,
                        fileName,
                        filesize,
                        timestamp,
                        timestamp,
                        null,
                        serveId
                )
        );
        // The duration covers the download and the list update, but not the manifest write that
        // follows.
        long downloadDuration = (mTime.getNanoTime() - downloadStart_nano) / 1000000;
        saveManifest();

        return new CacheResult(
                timestamp,
                downloadDuration,
                filesize,
                FILE_SUCCESSFULLY_DOWNLOADED
        );
    }

    /**
     * Synchronized so that concurrent callers do not interleave writes to the same manifest file.
     */
    public synchronized void saveManifest() {
        long currentTime = mTime.getNanoTime();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        // The list is serialized from a clone, not the live knownAssets.
        String manifest = mManifest.serializeManifest(knownAssets.clone());
        FileWriter f = null;

        try {
            f = new FileWriter(manifestFile);
            f.write(manifest);
            f.close();
            // Elapsed nanoseconds of the write, used only in the log line.
            currentTime = mTime.getNanoTime() - currentTime;

            FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + currentTime + "ns");
        } catch (IOException ioe) {
            // A failed write is only printed; the in-memory list keeps the change, and the file
            // keeps its previous contents or is left partly written.
            ioe.printStackTrace();
        } finally {
            closeQuietly(f);
        }
    }

    public void setAssetDeleteListener(final @Nullable AssetDeleteListener assetDeleteListener) {
        mAssetDeleteListener = assetDeleteListener;
    }

    public void setDebugListener(DebugListener listener) {
        mDebugListener = listener;
    }

    public void setDiskPressureThreshold(long diskPressureThreshold) {
        this.diskPressureThreshold = diskPressureThreshold;
    }

    public void setMaxCacheSize(long maxSize) {
        mMaxCacheSize = maxSize;
    }

    public void startup() {
        // Run after construction, so the purge compares the directory against the manifest that
        // was just loaded.
        purgeUnknownFiles();
    }

    @NonNull
    public CacheResult updateFile(String file, int filesize, int ttl, String serveId) {
        long timestamp = mTime.getCurrentTime();
        final String hash = generateHash(file, filesize);
        Asset a = knownAssets.get(hash);
        if (a == null) {
            // For an unknown asset, nothing is changed or saved, and the result carries the
            // current time, zero duration and code 900.
            return new CacheResult(timestamp, 0, filesize, 900);
        }
        a.lastUpdateTimestamp = timestamp;
        // Same conversion as in saveFile: an update at 2,000,000 with ttl 30,000 moves expiry to
        // 2,030,000, and -1 makes the asset never expire.
        a.ttl = ttl == -1 ? -1 : timestamp + ttl;
        a.serveIds.add(serveId);
        saveManifest();
        // Returns the original download time, not the time of this update.
        return new CacheResult(a.downloadTimestamp, 0, filesize, FILE_ALREADY_CACHED);
    }
}
