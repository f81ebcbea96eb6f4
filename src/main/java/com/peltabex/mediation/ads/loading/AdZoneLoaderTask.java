/*
 * Runs the waterfall of one zone. start moves the task from Init to Loading, schedules the overall
 * timeout and starts the first concurrentLoads adapters; each failure frees a slot and starts the
 * next adapter in waterfall order. A success is final only when no adapter ahead of it in the
 * waterfall is still loading; until then it waits, and onAdFailedToLoad rechecks the waterfall
 * each time an earlier adapter fails. reportCompletion runs once, guarded by state: it cancels the
 * timers, builds a result for each adapter and an overall error, and calls
 * Listener.loaderFinished. Timeout callbacks from TimerController are posted to the main looper
 * and reach the task through onLoadingTimeoutReached and onAdFailedToLoad.
 */
package com.peltabex.mediation.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.ads.model.AdapterLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages a single loading task, for a single zone.
 *
 * Loads "batches" of ad adapters from the zone in the order they appear in the waterfall.
 * A loaded adapter is only reported once no higher priority adapter is still loading.
 */
public class AdZoneLoaderTask implements AdAdapter.LoadListener
{
    private static final String TAG = AdZoneLoaderTask.class.getSimpleName();

    /**
     * Set only by reportCompletion, and stays null until the task finishes.
     */
    public AdLoadResult result = null;

    /**
     * Wraps the overall load timeout and the per-adapter timeouts in a single timer,
     * so all of them can be canceled together once the task has finished.
     */
    public static class TimerController
    {
        /**
         * One Timer thread runs the overall timeout and every adapter timeout, so a single cancel
         * stops them all; a cancelled Timer cannot schedule again, so Factory gives each task its
         * own controller.
         */
        private Timer timer;
        private TimerTask timeoutTimer;
        private AdZoneLoaderTask owner;
        /**
         * Keyed by adapter so that a load or failure report can cancel just that adapter's
         * timeout.
         */
        private HashMap<AdAdapter, TimerTask> loadTimers;
        /**
         * The timer thread posts through this main-looper handler, so the owner's timeout
         * callbacks run on the main thread.
         */
        private Handler handler;
        private long startTime;

        public TimerController()
        {
            timer = new Timer("AdLoaderTask Timer");
            handler = new Handler(Looper.getMainLooper());
            loadTimers = new HashMap<AdAdapter, TimerTask>();
        }

        public void cancel()
        {
            timer.cancel();
        }

        /**
         * @return The number of milliseconds between the start time of the timer, and the current time.
         */
        public int getCurrentDuration()
        {
            // Elapsed time since startTimeoutTimer, narrowed to int; for example, a start at 1000
            // and a current time of 4500 give 3500.
            return (int)(new Date().getTime() - startTime);
        }

        /**
         * @return The start time of the internal timer, as recorded when the timeout timer was started
         */
        public long getStartTime()
        {
            return startTime;
        }

        /**
         * Sets the task that receives the timeout callbacks.
         * @param owner
         */
        public void setOwner(AdZoneLoaderTask owner)
        {
            this.owner = owner;
        }

        /**
         * Records the start time and schedules the overall load timeout.
         * @param loadTimeout
         */
        public void startTimeoutTimer(long loadTimeout)
        {
            // All durations the task records are measured from this moment.
            startTime = new Date().getTime();

            timeoutTimer = new TimerTask()
            {
                @Override
                public void run()
                {
                    // With no owner set, the timeout is dropped silently.
                    if(null != owner)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                owner.onLoadingTimeoutReached();
                            }
                        });
                    }
                }
            };

            timer.schedule(timeoutTimer, loadTimeout);
        }

        public void startTimerForAdapter(final AdAdapter adapter, long timeout)
        {
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if(null != owner)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A timeout is handled exactly like a reported failure, so it
                                // frees a load slot for the next adapter.
                                owner.onAdFailedToLoad(adapter, AdapterLoadError.PROVIDER_TIMED_OUT);
                            }
                        });
                    }
                }
            };
            loadTimers.put(adapter, timerTask);
            timer.schedule(timerTask, timeout);
        }

        /**
         * Cancels the adapter's timeout once the adapter has reported its load or failure.
         */
        public void stopTimerForAdapter(AdAdapter adapter)
        {
            // remove returns null for an adapter that never started a timer or was already
            // stopped, which makes a repeated stop harmless.
            TimerTask timerTask = loadTimers.remove(adapter);
            if(null != timerTask)
            {
                timerTask.cancel();
            }
        }
    }

    public interface Listener
    {
        /**
         *
         * @param result The result object describing what happened
         */
        public void loaderFinished(AdZone zone, AdLoadResult result);
    }

    // simple factory class
    public static class Factory
    {
        /**
         * Each task gets a new TimerController, because a cancelled controller cannot be reused.
         */
        public AdZoneLoaderTask newAdZoneLoaderTask(AdZone zone, AdAdapter[] adapters, int concurrentLoads, long maxTotalLoadTime, LoadReason loadReason, Listener listener)
        {
            return new AdZoneLoaderTask(zone, adapters, concurrentLoads, maxTotalLoadTime, loadReason, new TimerController(), listener);
        }
    }

    public enum State
    {
        Init, Loading, Finished
    }

    @NonNull
    private final TimerController timerController;
    @NonNull
    private final AdZone zone;
    @NonNull
    private final Listener listener;
    @NonNull
    private final AdAdapter[] adapters;
    private final int concurrentLoads;
    private final long maxTotalLoadTime;
    @NonNull
    private LoadReason loadReason;
    /**
     * Latest failure for each adapter with its elapsed time; onAdLoaded removes the entry, so a
     * late success replaces an earlier timeout.
     */
    @NonNull
    private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;
    /**
     * Milliseconds from task start at which load was called; adapters that were already available,
     * or never started, have no entry.
     */
    @NonNull
    private HashMap<AdAdapter, Integer> adapterLoadStartTimes;
    @NonNull
    private State state;
    /**
     * Adapters started and not yet failed; a successful load does not remove an entry, so this
     * also holds adapters that have loaded.
     */
    @NonNull
    private Set<AdAdapter> loadingAdapters;
    /**
     * Adapters not started yet, in waterfall order; popAdapters takes from the front.
     */
    @NonNull
    private ArrayList<AdAdapter> remainingAdaptersToLoad;

    /**
     * A set, so identical reports (same adapter, code and timestamp) are kept once.
     */
    private HashSet<TimestampedVastError> vastErrors;

    public AdZoneLoaderTask(@NonNull AdZone zone, @NonNull AdAdapter[] adapters,
                            int concurrentLoads, long maxTotalLoadTime, @NonNull LoadReason loadReason,
                            @NonNull TimerController timerController, @NonNull Listener listener)
    {
        this.adapters = adapters;
        this.concurrentLoads = concurrentLoads;
        this.maxTotalLoadTime = maxTotalLoadTime;
        this.loadReason = loadReason;
        adapterErrors = new HashMap<AdAdapter, TimestampedProviderStatus>();
        state = State.Init;
        loadingAdapters = new HashSet<AdAdapter>(concurrentLoads);

        remainingAdaptersToLoad = new ArrayList<AdAdapter>(adapters.length);
        Collections.addAll(remainingAdaptersToLoad, adapters);

        this.timerController = timerController;
        this.timerController.setOwner(this);
        this.zone = zone;
        this.listener = listener;
        adapterLoadStartTimes = new HashMap<AdAdapter, Integer>();
        vastErrors = new HashSet<TimestampedVastError>();
    }

    /**
     * True when the adapter is absent from the remaining list, compared by identity; that also
     * holds for an adapter that is not in the waterfall.
     */
    private boolean hasStartedLoadingAdapter(AdAdapter adapter)
    {
        for(AdAdapter remaining : remainingAdaptersToLoad)
        {
            if (adapter == remaining)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * count must not exceed the remaining size, or remove(0) throws; startLoading guarantees this
     * with Math.min.
     */
    private AdAdapter[] popAdapters(int count)
    {
        int index;
        AdAdapter[] adapters = new AdAdapter[count];
        for(index = 0; index < count; index++)
        {
            adapters[index] = remainingAdaptersToLoad.remove(0);
        }
        return adapters;
    }

    private void reportCompletion(@Nullable FuseCheckAdError error)
    {
        // Only the first completion while Loading goes through; a cancelled or finished task
        // ignores later calls, including timeout runnables posted before the timer was cancelled.
        if(state == State.Loading)
        {
            state = State.Finished;

            timerController.cancel();

            List<AdapterLoadResult> individualResults = new ArrayList<AdapterLoadResult>(adapters.length);
            boolean didLoad = false;
            // didLoad comes from isAdAvailable queried now, so any adapter available at this
            // moment turns the task into a success.
            for (AdAdapter adapter : adapters)
            {
                AdapterLoadResult result = createProviderResult(adapter);
                if (result.didLoad)
                {
                    didLoad = true;
                }
                individualResults.add(result);
            }

            FuseCheckAdError finalError;
            // Precedence: any load means no error; otherwise the passed error (a timeout);
            // otherwise an empty waterfall; otherwise no fill. A timeout with one adapter
            // available still reports success.
            if(didLoad)
            {
                finalError = null;
            }
            else if(null != error)
            {
                finalError = error;
            }
            else if(adapters.length == 0)
            {
                finalError = FuseCheckAdError.CHECKAD_WATERFALL_EMPTY;
            }
            else
            {
                finalError = FuseCheckAdError.CHECKAD_NO_FILL;
            }
            result = new AdLoadResult(didLoad, timerController.getStartTime(), timerController.getCurrentDuration(), finalError, vastErrors, individualResults.toArray(new AdapterLoadResult[0]));
            listener.loaderFinished(zone, result);
        }
    }

    /**
     * True when an adapter ahead of the given one is still in loadingAdapters; for the order [A,
     * B, C] with A loading and B available, B's report waits.
     */
    private boolean shouldDeferReporting(AdAdapter adapter)
    {
        for (AdAdapter adapterToLoad : adapters)
        {
            if (adapterToLoad == adapter)
            {
                return false;
            }
            if (loadingAdapters.contains(adapterToLoad))
            {
                return true;
            }
        }

        return false;
    }

    private void startLoading(int numToLoad)
    {
        // For example, a request for 3 with 2 adapters left starts 2; with none left,
        // popAdapters(0) returns an empty array and the loops below do nothing.
        int adaptersToLoad = Math.min(numToLoad, remainingAdaptersToLoad.size());
        if(0 == adaptersToLoad)
        {
            FuseLog.v(TAG, "No More Adapters To Load");
        }

        AdAdapter[] loadingArray = popAdapters(adaptersToLoad);

        // Add these first, because the `isAdAvailable` call may immediately result in a call that there's an ad present, thus resulting in
        // a de-queue of this adapter.
        for (AdAdapter adapterToLoad : loadingArray)
        {
            loadingAdapters.add(adapterToLoad);
        }

        for (AdAdapter adapterToLoad : loadingArray)
        {
            // An earlier adapter in this batch may already have finished the task synchronously
            // through onAdLoaded, so no further adapters start.
            if(state != State.Loading)
            {
                FuseLog.v(TAG, "Downloading is completed, preventing more adapters from loading");
                break;
            }
            // An adapter that already has an ad skips load and its timer; with no start time
            // recorded, its result reports a start of -1.
            if(adapterToLoad.isAdAvailable(zone))
            {
                onAdLoaded(adapterToLoad);
            }
            else
            {
                // The timer and start time are set before load, so a callback that arrives during
                // load can still find and stop the timer.
                timerController.startTimerForAdapter(adapterToLoad, adapterToLoad.getTimeoutForLoadReason(loadReason));
                adapterLoadStartTimes.put(adapterToLoad, timerController.getCurrentDuration());
                adapterToLoad.load(this, zone);
            }
        }

    }

    /*
    * AdZoneLoaderTask Public Methods
    *
     */
    public void cancel()
    {
        // Only the state changes: reportCompletion then never fires, so the listener is not
        // notified for a cancelled task.
        state = State.Finished;
    }

    /**
     * Durations are offsets from task start: an adapter started at 200 ms that failed at 1200 ms
     * reports a start of 200 and a duration of 1000. An adapter that never started reports -1 and
     * 0 with PROVIDER_LOAD_NOT_STARTED; one still loading reports a duration of 0 with
     * PROVIDER_STILL_LOADING.
     */
    public AdapterLoadResult createProviderResult(AdAdapter adapter)
    {
        TimestampedProviderStatus providerStatus = adapterErrors.get(adapter);
        Integer providerStartTime = adapterLoadStartTimes.get(adapter);

        int completionTime = 0;
        if(null != providerStartTime)
        {
            completionTime = providerStartTime;
        }

        AdapterLoadError error = null;

        // A recorded failure wins; otherwise availability is checked before the loading set,
        // because adapters that have loaded stay in loadingAdapters.
        if(null != providerStatus)
        {
            completionTime = providerStatus.duration;
            error = providerStatus.error;
        }
        else if(adapter.isAdAvailable(zone))
        {
            completionTime = timerController.getCurrentDuration();
        }
        else if(loadingAdapters.contains(adapter))
        {
            error = AdapterLoadError.PROVIDER_STILL_LOADING;
        }
        else if(!hasStartedLoadingAdapter(adapter))
        {
            error = AdapterLoadError.PROVIDER_LOAD_NOT_STARTED;
        }

        // didLoad is queried from the adapter again rather than taken from the branch chosen
        // above.
        return new AdapterLoadResult(adapter.getID(), adapter.isAdAvailable(zone),
                providerStartTime == null ? -1 : providerStartTime,
                completionTime - (providerStartTime == null ? 0 : providerStartTime),
                error);
    }

    @NonNull
    public AdZone getAdZone()
    {
        return zone;
    }

    @NonNull
    public LoadReason getLoadReason()
    {
        return loadReason;
    }

    @NonNull
    public State getState()
    {
        return state;
    }

    /*
     * AdAdapter.LoadListener Implementation
     */
    @Override
    public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error)
    {
        // The failure is always recorded, but a slot is freed only if the adapter was still
        // counted as loading while the task runs, so a second failure, such as a timeout after a
        // real error, starts no extra adapter.
        timerController.stopTimerForAdapter(adapter);
        int timeElapsed = timerController.getCurrentDuration();
        adapterErrors.put(adapter, new TimestampedProviderStatus(timeElapsed, error));
        if(loadingAdapters.contains(adapter) && state == State.Loading)
        {
            loadingAdapters.remove(adapter);
            startLoading(1);
        }

        // Walks the waterfall in order: an unstarted adapter stops the scan, and the first
        // available adapter completes the task unless one ahead of it is still loading.
        for (AdAdapter adapterToLoad : adapters)
        {
            // If this adapter has not started loading, and there were no previous adapters who loaded,
            // do not report a load completion
            if(!hasStartedLoadingAdapter(adapterToLoad))
            {
                return;
            }
            if(adapterToLoad.isAdAvailable(zone))
            {
                if(shouldDeferReporting(adapterToLoad))
                {
                    return;
                }
                else
                {
                    reportCompletion(null);
                    break;
                }
            }
        }

        // If all adapters have started loading, and there are no remaining adapters to load,
        // the load has finished without success.
        if(loadingAdapters.size() == 0)
        {
            // Reached only when every adapter has started; an empty set then means every adapter
            // failed. After the break above, the state guard makes a second call harmless.
            reportCompletion(null);
        }
    }

    @Override
    public void onAdLoaded(@NonNull AdAdapter adapter)
    {
        // Stopping the timer and clearing any recorded failure covers a load that arrives after
        // its timeout was recorded.
        timerController.stopTimerForAdapter(adapter);
        adapterErrors.remove(adapter);

        for(AdAdapter adapterToLoad : adapters)
        {
            if(adapterToLoad == adapter)
            {
                // No adapter ahead is still loading, so this one completes the task;
                // reportCompletion ignores the call if the task is no longer Loading.
                reportCompletion(null);
                return;
            }
            if(loadingAdapters.contains(adapterToLoad))
            {
                // The deferred success is picked up by the waterfall scan in onAdFailedToLoad once
                // the adapters ahead have failed.
                FuseLog.v(TAG, "Adapter " + adapter.getID() + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
                return;
            }
        }
    }

    /*
    * Timing
     */
    public void onLoadingTimeoutReached()
    {
        // The timeout error is used only if no adapter is available at report time.
        reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
    }

    @Override
    public void onVastError(@NonNull AdAdapter adapter, int vastErrorCode)
    {
        // An absolute timestamp in milliseconds: start time plus elapsed time.
        long timestamp = timerController.getStartTime() + timerController.getCurrentDuration();

        TimestampedVastError vastError = new TimestampedVastError(adapter.getID(), vastErrorCode, timestamp);

        vastErrors.add(vastError);
    }

    public void start()
    {
        // Only the first call from Init does anything; a call after cancel or completion is
        // ignored.
        if(state == State.Init)
        {
            state = State.Loading;
            timerController.startTimeoutTimer(maxTotalLoadTime);
            if(0 == adapters.length)
            {
                // An empty waterfall finishes synchronously, so the listener runs before start
                // returns.
                reportCompletion(null);
            }
            else
            {
                startLoading(concurrentLoads);
            }
        }
    }

    public void upgradeLoadReason(LoadReason newReason)
    {
        // The reason can only be raised; adapters started afterwards take their timeout from the
        // new reason, and AdLoader compares priorities against it.
        if(newReason.getPriority() > loadReason.getPriority())
        {
            loadReason = newReason;
        }
    }
}
