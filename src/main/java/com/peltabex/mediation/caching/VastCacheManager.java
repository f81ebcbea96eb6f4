package com.peltabex.mediation.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({ "PMD.GodClass", "PMD.TooManyMethods" })
public class VastCacheManager implements CacheManager.AssetDeleteListener {
    /**
     * Extends the supported events from {@link CacheManager.Listener} Lets you
     * listen to status and expired events.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface Listener extends CacheManager.Listener {
        /**
         * Called when the status of an ad changes.
         *
         * @param providerId        provider id
         * @param downloadTimestamp download timestamp, or null if unknown
         * @param downloadDuration  download duration
         * @param fileSize          file size
         * @param errorCode         error code
         * @param statusCode        HTTP status code
         * @param host              host of the video URL
         * @param path              path of the video URL
         * @param campaignId        campaign id
         * @param serveId           serve id
         */
        void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, float fileSize, int errorCode, int statusCode, @NonNull String host,
                            @NonNull String path, @Nullable Integer campaignId, @Nullable String serveId);

        /**
         * Called when an ad expires.
         *
         * @param providerId provider id for expired ad
         * @param serveId    serve id of expired ad
         * @param expiryTime timestamp when ad expired
         * @param ttl        time-to-live for the ad
         */
        void onVastContentExpired(int providerId, @NonNull String serveId, long expiryTime, long ttl);
    }

    /**
     * Debug listener interface.
     */
    public interface DebugListener extends CacheManager.DebugListener {
        /**
         * Called when a status is reported
         *
         * @param error the reported status code as a string
         */
        void onVastStatusReported(@NonNull String error);
    }

    /**
     * Availability listener interface.
     */
    public interface AvailabilityListener {
        /**
         * Called when a video is loaded
         *
         * @param providerId the id of the provider associated with the newly loaded video
         */
        void onVastVideoLoaded(int providerId);

        /**
         * Called if a video should no longer be considered available (e.g. cache was cleared)
         *
         * @param adObject the object that is no longer available
         */
        void onVastContentNoLongerAvailable(@NonNull CacheableVastObject adObject);
    }

    /**
     * Possible states of a provider's ad.
     */
    public enum AdState {
        NO_FILL, QUEUED, DOWNLOADING, CACHED
    }

    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000;
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000;
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 120000;
    private static final String TAG = "VastCache - Manager";
    private static final long CLEANUP_DELAY = 30000;
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000;
    private static VastCacheManager instance;
    @NonNull
    private final CacheManager mCacheManager;
    @NonNull
    private final Context mContext;
    @NonNull
    private final ConnectionFactory mConnectionFactory;
    @NonNull
    private final WifiChecker mWifiChecker;
    @NonNull
    Timer processingDelayTimer;
    @NonNull
    ArrayList<CacheableVastObject> queuedVastCacheObjects;
    @NonNull
    ArrayList<CacheableVastObject> liveVastCacheObjects;
    @NonNull
    Set<AvailabilityListener> mAvailabilityListeners;
    @Nullable
    volatile TimerTask processingTask;
    @NonNull
    private VastCacheConfig mVastCacheConfig;
    @NonNull
    private Listener mListener;
    @NonNull
    private int[] mPriorityList;
    @Nullable
    private DebugListener mDebugListener;
    private long videoDisplayedTimestamp = -1;
    boolean initialized;
    @NonNull
    private HashMap<Integer, Integer> mDownloadTimeLimits;
    @NonNull
    private HashMap<Integer, Long> mDownloadFileSizeLimits;

    /**
     * Creates a manager with the given dependencies.
     *
     * @param context           Android context
     * @param config            vastCacheConfig
     * @param cacheManager      cacheManager
     * @param connectionFactory factory used to open download connections
     * @param wifiChecker       checker for the wifi connection state
     * @param listener          listener
     */
    public VastCacheManager(@NonNull final Context context, @NonNull final VastCacheConfig config, @NonNull final CacheManager cacheManager, @NonNull final ConnectionFactory connectionFactory,
            @NonNull final WifiChecker wifiChecker, @NonNull final Listener listener) {
        mContext = context;
        mVastCacheConfig = config;
        mCacheManager = cacheManager;
        mCacheManager.setAssetDeleteListener(this);
        mConnectionFactory = connectionFactory;
        queuedVastCacheObjects = new ArrayList<>();
        liveVastCacheObjects = new ArrayList<>();
        mWifiChecker = wifiChecker;
        mListener = listener;
        mPriorityList = new int[0];
        initialized = false;
        mDownloadTimeLimits = new HashMap<>();
        mDownloadFileSizeLimits = new HashMap<>();
        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
        mAvailabilityListeners = new HashSet<>();
    }

    private void checkAdsForExpiry(final long time) {
        // Collects first and removes afterwards, because removing from an ArrayList while
        // iterating it with for-each throws ConcurrentModificationException.
        final Set<CacheableVastObject> toDelete = new HashSet<>();
        for (final CacheableVastObject object : liveVastCacheObjects) {
            if (object != null) {
                // An object whose expiryTime equals the given time is still kept; only strictly
                // older ones expire.
                if (object.expiryTime < time) {
                    toDelete.add(object);
                }
            }
        }
        // Each expired object is dropped from its list before listeners are told, so a listener
        // asking for state sees it gone.
        for (final CacheableVastObject object : toDelete) {
            liveVastCacheObjects.remove(object);
            reportExpiredAd(object);
        }
        // The set is reused for the queued list; clearing it keeps live objects from being
        // reported twice.
        toDelete.clear();
        for (final CacheableVastObject object : queuedVastCacheObjects) {
            if (object != null) {
                if (object.expiryTime < time) {
                    toDelete.add(object);
                }
            }
        }
        for (final CacheableVastObject object : toDelete) {
            queuedVastCacheObjects.remove(object);
            reportExpiredAd(object);
        }
    }

    /**
     * Creates instance (Singleton)
     *
     * @param context  Application context
     * @param listener cache listener
     */
    @NonNull
    public static VastCacheManager createInstance(@NonNull final Context context, @NonNull final VastCacheManager.Listener listener) {
        // Only the first call builds the manager; later calls return that one instance and ignore
        // their context and listener. The check is not synchronized.
        if (instance == null) {
            final VastCacheConfig vastCacheConfig = new VastCacheConfig();
            // The cache lives in the app's external cache directory and is sized from a default
            // config. setVastCacheConfig can change that size later.
            final CacheManager cacheManager = new CacheManager(context.getExternalCacheDir(), new CacheManifest(), new CacheManager.TimeProvider(), vastCacheConfig.cacheSizeBytes, listener);
            instance = new VastCacheManager(context.getApplicationContext(), vastCacheConfig, cacheManager, new ConnectionFactory(), new WifiChecker(), listener);
        }
        return instance;
    }

    @SuppressWarnings("unused")
    @Nullable
    private Set<Asset> getAssetsToDelete(final long requestedSpace, final int minimumObservedPriorityIndex) {
        long foundSpace = 0;
        final Set<Asset> toDelete = new HashSet<>();
        final AssetList allAssets = mCacheManager.getAllAssets();
        // The assets of queued and live objects are filtered out, so the first three passes pick
        // only files that no such object uses.
        final AssetList unusedAssets = allAssets.filter(getKnownAssetHashes());
        for (final Asset expiredFile : unusedAssets.onlyExpired(mCacheManager.getCurrentTime()).values()) {
            if (expiredFile.mayDeleteBeforeConsumed() || expiredFile.isConsumed()) {
                foundSpace += expiredFile.fileSize;
                toDelete.add(expiredFile);
                // Uses a strict comparison, so space equal to the request is not enough.
                // Requesting 100 bytes with exactly 100 found keeps collecting assets.
                if (foundSpace > requestedSpace) {
                    return toDelete;
                }
            }
        }
        // Second pass - consumed files
        for (final Asset consumedFile : unusedAssets.onlyConsumed().values()) {
            if (!toDelete.contains(consumedFile)) {
                foundSpace += consumedFile.fileSize;
                toDelete.add(consumedFile);
                if (foundSpace > requestedSpace) {
                    return toDelete;
                }
            }
        }
        // Third pass - the remaining files in sorted order
        for (final Asset sortedAsset : unusedAssets.sort()) {
            if (!toDelete.contains(sortedAsset)) {
                foundSpace += sortedAsset.fileSize;
                toDelete.add(sortedAsset);
                if (foundSpace > requestedSpace) {
                    return toDelete;
                }
            }
        }
        // just delete from the bottom of the priority list
        for (int index = mPriorityList.length - 1; index >= minimumObservedPriorityIndex; index--) {
            final int providerId = mPriorityList[index];
            CacheableVastObject ad = getCachedAd(providerId);
            // The loop ends only when no cached ad is left for the provider or enough space is
            // found; each pass adds that ad's asset to the set, and getCachedAd is asked again in
            // the hope of a different one.
            while (ad != null) {
                final String hash = mCacheManager.generateHash(ad.filename, ad.fileSize);
                final Asset asset = allAssets.get(hash);
                if (asset != null) {
                    foundSpace += asset.fileSize;
                    toDelete.add(asset);

                    if (foundSpace > requestedSpace) {
                        return toDelete;
                    }
                    ad = getCachedAd(providerId);
                }
            }
        }
        // Returns null when even every known asset plus the lower-priority cached ads cannot cover
        // the request. The caller then treats the request as failed and deletes nothing.
        return null;
    }

    @Nullable
    public static VastCacheManager getInstance() {
        return instance;
    }

    private Set<String> getKnownAssetHashes() {
        final Set<String> known = new HashSet<>();
        for (final CacheableVastObject object : liveVastCacheObjects) {
            if (object != null) {
                known.add(mCacheManager.generateHash(object.filename, object.fileSize));
            }
        }
        for (final CacheableVastObject object : queuedVastCacheObjects) {
            if (object != null) {
                known.add(mCacheManager.generateHash(object.filename, object.fileSize));
            }
        }
        return known;
    }

    @Nullable
    private CacheableVastObject getNextQueuedAd(final int providerId) {
        CacheableVastObject retVal = null;
        for (final CacheableVastObject object : queuedVastCacheObjects) {
            if (object != null) {
                if (object.providerId == providerId) {
                    retVal = object;
                    break;
                }
            }
        }
        return retVal;
    }

    // Every queued ad for the same file becomes live at once, since the file just downloaded
    // serves all of them. Each one triggers an availability callback for its provider.
    private void moveMatchingAdsToLiveQueue(@NonNull final CacheableVastObject object) {
        final Set<CacheableVastObject> movingToLive = new HashSet<>();
        for (final CacheableVastObject candidate : queuedVastCacheObjects) {
            if (object.isSameFile(candidate)) {
                movingToLive.add(candidate);
            }
        }
        for (final CacheableVastObject movingAd : movingToLive) {
            queuedVastCacheObjects.remove(movingAd);
            liveVastCacheObjects.add(movingAd);
            notifyAdAvailableForProvider(movingAd.providerId);
        }
    }

    private void notifyAdAvailableForProvider(final int providerId) {
        for (final AvailabilityListener listener : mAvailabilityListeners) {
            listener.onVastVideoLoaded(providerId);
        }
    }

    private void reportAdNoLongerAvailable(@NonNull final CacheableVastObject ad) {
        for (final AvailabilityListener listener : mAvailabilityListeners) {
            listener.onVastContentNoLongerAvailable(ad);
        }
    }

    private void reportExpiredAd(@NonNull final CacheableVastObject ad) {
        reportAdNoLongerAvailable(ad);
        mListener.onVastContentExpired(ad.providerId, ad.serveId, ad.expiryTime, ad.ttl);
    }

    private void reportStatusUpdate(final int providerId, @Nullable final Long downloadTimestamp, final long downloadDuration, final long fileSize, final int errorCode, final int statusCode, @NonNull final String host,
                                    @NonNull final String path, @Nullable final Integer campaignId, @NonNull final String serveId) {
        mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, fileSize, errorCode, statusCode, host, path, campaignId, serveId);
        if (mDebugListener != null) {
            mDebugListener.onVastStatusReported(Integer.toString(errorCode));
        }
    }

    private void reportStatusUpdate(@NonNull final CacheableVastObject object, final int errorCode, @Nullable final Long downloadTimestamp, final long downloadDuration, final int statusCode) {
        reportStatusUpdate(object.providerId, downloadTimestamp, downloadDuration, object.fileSize, errorCode, statusCode, object.videoUrl.getHost(), object.videoUrl.getPath(), object.campaignId, object.serveId);
    }

    /**
     * Adds an availability listener to this class.
     *
     * @param listener the listener to add
     */
    public void addAvailabilityListener(final VastCacheManager.AvailabilityListener listener) {
        mAvailabilityListeners.add(listener);
    }

    /**
     * Adds an ad to the cache queue. It will be cached as soon as a cache slot is available
     *
     * @param cacheableAd ad to be cached
     */
    public synchronized void addVastCacheObject(final CacheableVastObject cacheableAd) {
        if (cacheableAd != null) {
            // An ad equal to one already queued or live is dropped as a duplicate. Processing is
            // still queued below in that case.
            if (!queuedVastCacheObjects.contains(cacheableAd) && !liveVastCacheObjects.contains(cacheableAd)) {
                boolean isCachedAlready;
                // A file that is already known to the cache is refreshed and reported as ready right away
                switch (mCacheManager.getFileState(cacheableAd.filename, cacheableAd.fileSize)) {
                    case Cached:
                    case Consumed:
                    case Expired:
                    case Downloading:
                        final CacheResult result = mCacheManager.updateFile(cacheableAd.filename, cacheableAd.fileSize, mVastCacheConfig.ttl, cacheableAd.serveId);
                        // Status 1001 marks an ad served from a file that is already cached,
                        // together with the result of refreshing its ttl.
                        reportStatusUpdate(cacheableAd, CacheManager.FILE_ALREADY_CACHED, result.downloadTimestamp, result.downloadDuration,
                                cacheableAd.headRequestStatusCode);
                        isCachedAlready = true;
                        break;
                    default:
                        isCachedAlready = false;
                        break;
                }
                if (isCachedAlready) {
                    liveVastCacheObjects.add(cacheableAd);
                    notifyAdAvailableForProvider(cacheableAd.providerId);
                } else {
                    queuedVastCacheObjects.add(cacheableAd);
                }
                FuseLog.v(TAG, "Got cache object: " + cacheableAd + ", file already cached: " + isCachedAlready);
            } else {
                FuseLog.d(TAG, "Got vast tag but it is sameish enough to a known tag that it counts as a duplicate.  This tag will be discarded");
            }
            // Before initialize(), ads only collect in the queue; initialize() schedules the first
            // processing run.
            if (initialized) {
                queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
            }
        } else {
            FuseLog.e(TAG, "Got null cache object");
        }
    }

    /**
     * Checks the ads' for expiry and updates the {@link AvailabilityListener} observers accordingly.
     */
    public void checkAdsForExpiry() {
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * Removes expired files, then consumed and remaining files while the cache is over the disk pressure threshold.
     */
    synchronized void cleanup() {
        FuseLog.i(TAG, "Cleaning up expired files");
        long deletedBytes = 0;
        final boolean debug = mDebugListener != null;
        DebugDeletionReport report = null;
        if (debug) {
            report = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }
        // The hashes are computed once, before any deletion. Deleting assets removes live objects
        // through onAssetDeleted, but the later passes still filter with this set.
        final Set<String> allKnownHashes = getKnownAssetHashes();
        // Expired assets of no queued or live object are always deleted, whatever the disk
        // pressure; the next two passes stop as soon as the cache drops below the threshold.
        for (final Asset asset : mCacheManager.getAllAssets().filter(allKnownHashes).onlyExpired(mCacheManager.getCurrentTime()).sort()) {
            deletedBytes += asset.fileSize;
            if (debug) {
                report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
            }
            mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
        }
        if (mCacheManager.isOverDiskPressureThreshold()) {
            for (final Asset asset : mCacheManager.getAllAssets().filter(allKnownHashes).onlyConsumed().values()) {
                deletedBytes += asset.fileSize;
                if (debug) {
                    report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }
        if (mCacheManager.isOverDiskPressureThreshold()) {
            for (final Asset asset : mCacheManager.getAllAssets().filter(allKnownHashes).sort()) {
                deletedBytes += asset.fileSize;
                if (debug) {
                    report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }
        if (debug) {
            mDebugListener.onVastCacheSweepFinished(report.toString());
        }
        FuseLog.d(TAG, "Cleaned up expired files: " + deletedBytes + "b freed");
    }

    /**
     * Returns the cache manager's {@link CacheManager.FileState}
     *
     * @param assetId id to fetch state for
     *
     * @return fetched state
     */
    @NonNull
    public CacheManager.FileState debugGetFileState(@NonNull final String assetId) {
        return mCacheManager.getFileState(assetId);
    }

    /**
     * Downloads an ad
     *
     * @param cacheableAd ad to download
     *
     * @return true if successful, false otherwise
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    boolean downloadAd(@NonNull final CacheableVastObject cacheableAd) {
        CacheResult result = null;
        HttpURLConnection connection = null;
        int statusCode = -1;
        boolean success;
        try {
            connection = mConnectionFactory.openConnection(cacheableAd.videoUrl);
            connection.setInstanceFollowRedirects(true);
            // The per-provider time limit is a long but is cast to int for the connect timeout.
            // The same limit is also passed to saveFile as the download limit.
            connection.setConnectTimeout((int) getProviderDownloadTimeLimit(cacheableAd.providerId));
            connection.connect();
            statusCode = connection.getResponseCode();
            // Only 200 is saved. Redirects are followed first, so a 3xx counts only if following
            // it fails.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                FuseLog.w(TAG, "Could not download file: " + cacheableAd + " got response code: " + statusCode);
                result = null;
                success = false;
            } else {
                result = mCacheManager.saveFile(cacheableAd.filename, mVastCacheConfig.ttl, cacheableAd.fileSize, cacheableAd.serveId,
                                        getProviderDownloadTimeLimit(cacheableAd.providerId), connection.getInputStream());
                success = result.errorCode == CacheManager.FILE_SUCCESSFULLY_DOWNLOADED;
                FuseLog.v(TAG, "File cached: " + success + " " + cacheableAd);
            }
        }
        catch (IOException e) {
            FuseLog.w(TAG, "Could not download file " + cacheableAd, e);
            success = false;
        }
        // If the status was not 200 or an IOException was thrown, a CacheResult with error code
        // 401 and no timestamp is reported. statusCode stays -1 when no response was read.
        if (result == null) {
            result = new CacheResult(null, 0L, cacheableAd.fileSize, 401);
        }
        reportStatusUpdate(cacheableAd, result.errorCode, result.downloadTimestamp, result.downloadDuration, statusCode);
        return success;
    }

    /**
     * Gets the state for a provider
     *
     * @param providerId the provider id
     *
     * @return the ad's current state
     */
    @NonNull
    public AdState getAdState(final int providerId) {
        // The states are checked in the order CACHED, DOWNLOADING, QUEUED, NO_FILL, so a provider
        // with both a cached and a queued ad reports CACHED.
        return getCachedAd(providerId) != null ? AdState.CACHED : getLoadingAd(providerId) != null ? AdState.DOWNLOADING : getNextQueuedAd(providerId) != null ? AdState.QUEUED : AdState.NO_FILL;
    }

    /**
     * Gets the Cached ad for a provider
     *
     * @param providerId the provider id
     *
     * @return the cached ad or null if no ad found
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    @Nullable
    public CacheableVastObject getCachedAd(final int providerId) {
        CacheableVastObject toPlay = null;
        for (final CacheableVastObject candidate : liveVastCacheObjects) {
            if (candidate.providerId == providerId) {
                final CacheManager.FileState state = mCacheManager.getFileState(candidate.filename, candidate.fileSize);
                // Expired and Consumed files still count as playable; only the file being present
                // matters here.
                if (state == CacheManager.FileState.Cached || state == CacheManager.FileState.Expired || state == CacheManager.FileState.Consumed) {
                    toPlay = candidate;
                    break;
                }
            }
        }
        return toPlay;
    }

    /**
     * Gets the ad if it's loading for a provider
     *
     * @param providerId the provider id
     *
     * @return the loadingAd or null if no ad found
     */
    @Nullable
    CacheableVastObject getLoadingAd(final int providerId) {
        CacheableVastObject loading = null;
        for (final CacheableVastObject candidate : liveVastCacheObjects) {
            if (candidate.providerId == providerId) {
                final CacheManager.FileState state = mCacheManager.getFileState(candidate.filename, candidate.fileSize);
                if (state == CacheManager.FileState.Downloading) {
                    loading = candidate;
                    break;
                }
            }
        }
        return loading;
    }

    /**
     * Gets the download timeout limit for a provider
     *
     * @param providerId the provider id
     *
     * @return the download timeout limit
     */
    public long getProviderDownloadTimeLimit(final int providerId) {
        final Integer value = mDownloadTimeLimits.get(providerId);
        // The limit defaults to 30000 ms (DEFAULT_DOWNLOAD_TIME_LIMIT) unless a limit has been set
        // for the provider.
        return value != null ? value : DEFAULT_DOWNLOAD_TIME_LIMIT;
    }

    /**
     * Returns the local URI of the cached file for an ad
     *
     * @param object the ad
     *
     * @return the local URI
     */
    public Uri getLocalUri(@NonNull CacheableVastObject object) { return mCacheManager.getLocalUri(object.filename, object.fileSize); }

    /**
     * Gets the max file size for a provider
     *
     * @param providerId the provider id
     *
     * @return the max file size
     */
    public long getProviderMaxFileSize(final int providerId) {
        final Long value = mDownloadFileSizeLimits.get(providerId);
        // The size limit defaults to 30000000 bytes unless a limit has been set for the provider.
        return value != null ? value : DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
    }

    /**
     * Starts up the cache manager and queues up the processing.
     */
    @SuppressWarnings("PMD.NullAssignment")
    public void initialize() {
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
        }
    }

    /**
     * Called when a video is closed
     *
     * @param completedObject the video that was just played
     */
    public synchronized void onAdClosed(@NonNull final CacheableVastObject completedObject) {
        liveVastCacheObjects.remove(completedObject);
        // Clearing the timestamp lifts the processing lock set by onAdDisplayed, so the queued run
        // can download again.
        videoDisplayedTimestamp = -1;
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
    }

    /**
     * Marks an ad as played
     *
     * @param shownObject the newly displayed ad
     */
    public void onAdDisplayed(@NonNull final CacheableVastObject shownObject) {
        FuseLog.i(TAG, "Marking vast object as displayed: " + shownObject);
        mCacheManager.markFileAsDisplayed(shownObject.filename, shownObject.fileSize);
        // While this is positive, process() skips its work for up to MAXIMUM_DISPLAY_LOCK_TIME
        // (120000 ms). After that, processing resumes even if onAdClosed never came.
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    /**
     * Removes live ads whose file was deleted and reports them as no longer available.
     *
     * @param asset deleted asset
     */
    @Override
    public void onAssetDeleted(final Asset asset) {
        final Set<CacheableVastObject> toDelete = new HashSet<>();
        for (final CacheableVastObject object : liveVastCacheObjects) {
            if (object != null) {
                // Matches by file name and size, the same pair that generateHash uses. Only live
                // objects are affected; queued ones stay queued.
                if (object.filename.equals(asset.file) && object.fileSize == asset.fileSize) {
                    toDelete.add(object);
                }
            }
        }
        for (final CacheableVastObject deleteMe : toDelete) {
            reportAdNoLongerAvailable(deleteMe);
            liveVastCacheObjects.remove(deleteMe);
        }
    }

    /**
     * Called when the video has an error on playback. Reports the status and deletes the video from the cache.
     *
     * @param erredObject the object the caused the error
     * @param errorCode error code
     */
    public void onVastPlaybackError(@NonNull final CacheableVastObject erredObject, final int errorCode) {
        reportStatusUpdate(erredObject, errorCode, null, 0, HttpURLConnection.HTTP_OK);
        // The file is deleted through the cache manager, and the resulting asset deletion removes
        // the matching live objects through onAssetDeleted.
        mCacheManager.deleteFile(erredObject.filename, erredObject.fileSize, DeleteReason.FAILURE);
    }

    /**
     * Called on an error while VAST processing. Reports the status.
     *
     * @param providerId the current provider id
     * @param errorCode error code
     * @param statusCode HTTP status code
     * @param url the url
     * @param campaignId the campaign id
     * @param serveId the serve id
     */
    public void onVastProcessingError(final int providerId, final int errorCode, final int statusCode, final URL url, @Nullable final Integer campaignId, final String serveId) {
        // A null url is reported with an empty host and path rather than dropped.
        String host = "";
        String path = "";
        if (url != null) {
            host = url.getHost();
            path = url.getPath();
        }
        reportStatusUpdate(providerId, null, 0, 0, errorCode, statusCode, host, path, campaignId, serveId);
    }

    /**
     * Processes up to a specified number of ads.
     *
     * @param maxProcessing to process
     */
    @SuppressWarnings("PMD")
    synchronized void process(final int maxProcessing) {
        // A timestamp of -1 means nothing is on screen. A value of 0 is also treated as no lock.
        if (videoDisplayedTimestamp > 0) {
            final long displayedTime = System.currentTimeMillis() - videoDisplayedTimestamp;
            if (displayedTime < MAXIMUM_DISPLAY_LOCK_TIME) {
                FuseLog.i(TAG, "A video is currently displaying (for " + displayedTime + "ms) blocking processing until finished");
                return;
            }
        }
        checkAdsForExpiry();
        int numProcessed = 0;
        // Providers are handled in priority-list order. Passing the index i lets a provider free
        // space only from providers at or below its own rank.
        for (int i = 0; i < mPriorityList.length; i++) {
            final CacheableVastObject cachedObject = processForProvider(mPriorityList[i], i);
            if (cachedObject != null) {
                // An already cached ad also counts toward maxProcessing, because
                // processForProvider returns it too. With a limit of 2, two providers that already
                // have ads end the pass.
                numProcessed++;
            }
            // An equality test, so a maxProcessing of zero or less never breaks early and every
            // provider is processed.
            if (numProcessed == maxProcessing) {
                break;
            }
        }
        // Each processing run schedules another cleanup 30000 ms later on the same timer thread.
        scheduleCleanup(CLEANUP_DELAY);
    }

    /**
     * Returns the cached ad for the given provider id, or tries the queued ads of that provider in order until one is cached
     *
     * @param providerId to check
     * @param minimumObservedPriorityIndex lowest priority index whose ads may be deleted to free space
     *
     * @return the cached ad
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Nullable
    synchronized CacheableVastObject processForProvider(final int providerId, final int minimumObservedPriorityIndex) {
        CacheableVastObject cachedObject = getCachedAd(providerId);
        if (cachedObject == null) {
            final Iterator<CacheableVastObject> iterator = queuedVastCacheObjects.iterator();
            while (iterator.hasNext()) {
                final CacheableVastObject toCacheObject = iterator.next();
                if (toCacheObject != null && toCacheObject.providerId == providerId) {
                    // An ad over the provider's size limit is reported with code 400 and dropped
                    // from the queue for good.
                    if (toCacheObject.fileSize > getProviderMaxFileSize(providerId)) {
                        FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + getProviderMaxFileSize(providerId) + ", " + toCacheObject.toString());
                        reportStatusUpdate(toCacheObject, 400, null, 0, -1);
                        iterator.remove();
                        continue;
                    }
                    final long diskSpace = mCacheManager.getAvailableDiskSpace();
                    final long overflow = Math.max(0, toCacheObject.fileSize - diskSpace);
                    // When space cannot be freed, the ad is reported with code 1002 but stays
                    // queued for a later run, and the next queued ad of the provider is tried.
                    if (overflow > 0 && !tryToFreeDiskSpace(overflow, minimumObservedPriorityIndex)) {
                        FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + toCacheObject.toString());
                        reportStatusUpdate(toCacheObject, 1002, null, 0, -1);
                        continue;
                    }
                    // The ad leaves the queue before the download, so a failed download discards
                    // it instead of retrying it.
                    iterator.remove();
                    if (downloadAd(toCacheObject)) {
                        liveVastCacheObjects.add(toCacheObject);
                        notifyAdAvailableForProvider(toCacheObject.providerId);
                        moveMatchingAdsToLiveQueue(toCacheObject);
                        return toCacheObject;
                    }
                }
            }
        }
        return cachedObject;
    }

    /**
     * Queues up processing of the cache
     *
     * @param delay  Amount of time to wait for the purpose of batching processing requests
     * @param isWifi True if connected to wifi; selects how many ads are processed
     */
    public void queueProcessing(final long delay, final boolean isWifi) {
        // While a task is pending, further requests are folded into it, and their delay and wifi
        // flag are ignored. The field is cleared as the task starts, so a request made while
        // process() runs queues another run.
        if (processingTask == null) {
            processingTask = new TimerTask() {
                @Override
                public void run() {
                    // The wifi state was read when the task was queued, not when it runs.
                    final int maxProcessing = isWifi ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;
                    processingTask = null;
                    try {
                        process(maxProcessing);
                    } catch (RuntimeException e) {
                        // A task that throws would cancel the shared timer and with it every later run.
                        FuseLog.e(TAG, "Processing failed", e);
                    }
                }
            };
            // Processing and cleanup share one Timer thread, so they never run at the same time as
            // each other; both are also synchronized on this manager.
            processingDelayTimer.schedule(processingTask, delay);
            FuseLog.v(TAG, "Processing queued in " + delay + "ms");
        }
    }

    /**
     * Schedules a cleanup after the given number of milliseconds
     */
    public void scheduleCleanup(final long delay) {
        final TimerTask cleanupTask = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };
        processingDelayTimer.schedule(cleanupTask, delay);
    }

    /**
     * Sets the debug listener.
     *
     * @param listener the listener to use
     */
    public void setDebugListener(final DebugListener listener) {
        mDebugListener = listener;
        mCacheManager.setDebugListener(listener);
    }

    /**
     * Sets a priority list for processing ads. Ads will be processed in order of highest priority descending. This is also the order in which ads will be deleted from the bottom up.
     *
     * @param priorityList list of prioritized providers
     */
    public void setPriorityList(@NonNull final int[] priorityList) {
        // The array is stored as given, without a copy.
        mPriorityList = priorityList;
    }

    /**
     * Sets the provider's download timeout limit
     *
     * @param providerId id to set for
     * @param timeLimit  the limit to set
     */
    public void setProviderDownloadTimeLimit(final int providerId, final int timeLimit) {
        mDownloadTimeLimits.put(providerId, timeLimit);
    }

    /**
     * Sets the provider's max file size
     *
     * @param providerId id to set for
     * @param fileSize   the file size to set
     */
    public void setProviderMaxFileSize(final int providerId, final long fileSize) {
        mDownloadFileSizeLimits.put(providerId, fileSize);
    }

    /**
     * Sets the VAST cache configuration for the manager
     *
     * @param config the configuration to use
     */
    public void setVastCacheConfig(@NonNull final VastCacheConfig config) {
        mVastCacheConfig = config;
        // update config settings to the new config
        mCacheManager.setMaxCacheSize(mVastCacheConfig.cacheSizeBytes);
        // The threshold is a fraction of the cache size. A 100000000-byte cache with a factor of
        // 0.8 gives 80000000 bytes.
        mCacheManager.setDiskPressureThreshold((long) (mVastCacheConfig.cacheSizeBytes * mVastCacheConfig.highDiskPressureThreshold));
    }

    /**
     * Attempts to free disk space for the desired amount of space.
     *
     * @param requestedSpace                 desired amount of space
     * @param minimumObservedPriorityIndex   See {@link #getAssetsToDelete(long, int)}
     *
     * @return true if space freed successfully
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean tryToFreeDiskSpace(final long requestedSpace, final int minimumObservedPriorityIndex) {
        boolean retVal = true;
        final Set<Asset> assetsToDelete = getAssetsToDelete(requestedSpace, minimumObservedPriorityIndex);
        if (assetsToDelete == null) {
            retVal = false;
        } else {
            // Each deletion goes through the cache manager and can call back into onAssetDeleted,
            // which drops the matching live objects.
            for (final Asset asset : assetsToDelete) {
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
            }
        }
        return retVal;
    }

    /**
     * Opens HTTP connections for downloads.
     */
    public static class ConnectionFactory {
        public HttpURLConnection openConnection(@NonNull final URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * Checks whether the device is connected to wifi.
     */
    public static class WifiChecker {
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean isConnectedToWifi(@NonNull final Context context) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Counts as wifi only when an active network exists, is connected and is of wifi
                // type.
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            } catch (SecurityException e) {
                FuseLog.w(TAG, "Could not determine if connected to wifi", e);
                return false;
            }
        }
    }
}
