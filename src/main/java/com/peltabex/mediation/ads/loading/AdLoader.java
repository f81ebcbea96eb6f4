/*
 * Runs ad zone loads one at a time, with a PrioritizedLoadReasonQueue holding the zones that wait.
 * loadZone either merges a request into the running task, queues it, or preempts the running task
 * by re-queuing and cancelling it. When a task reports through loaderFinished, the listener is
 * notified and the next queued zone is popped and started, so loads chain until the queue is
 * empty.
 */
package com.peltabex.mediation.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;

import java.util.Date;
import java.util.HashSet;

/**
 * Loads ad zones one at a time, queuing further zones by load reason priority.
 */
public class AdLoader implements AdZoneLoaderTask.Listener
{
    /**
     * Milliseconds allowed for a whole zone; setGlobalTimeout replaces it, and only tasks created
     * after that use the new value.
     */
    private static final int DEFAULT_ZONE_LOAD_TIME = 10000;
    /**
     * Passed to each task as its concurrency, so up to three adapters of a waterfall load at once.
     */
    private static final int MAX_CONCURRENT_LOADS = 3;

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneLoaderTask.Factory mTaskFactory;
    private final PrioritizedLoadReasonQueue mQueue;
    private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME;
    @Nullable
    private AdZoneLoaderTask mCurrentTask;
    @Nullable
    private Listener mListener;

    public AdLoader(@NonNull AdAdapterCollection adAdapterCollection,
                    @NonNull AdZoneLoaderTask.Factory taskFactory,
                    @NonNull PrioritizedLoadReasonQueue queue)
    {
        mAdAdapterCollection = adAdapterCollection;
        mTaskFactory = taskFactory;
        mQueue = queue;
    }

    @Nullable
    public AdZoneLoaderTask getCurrentTask()
    {
        return mCurrentTask;
    }

    public synchronized void loadZone(@NonNull AdZone zone, @NonNull LoadReason loadReason)
    {
        if (mCurrentTask != null)
        {
            // Same zone: the running task keeps going and may only gain a higher load reason.
            if(mCurrentTask.getAdZone().equals(zone))
            {
                mCurrentTask.upgradeLoadReason(loadReason);
                return;
            }
            else if(mCurrentTask.getLoadReason().getPriority() > loadReason.getPriority())
            {
                // Only a strictly higher running priority queues the new request; for example,
                // running priority 3 and new priority 2 queues the new zone, while equal
                // priorities preempt.
                mQueue.add(zone, loadReason);
                return;
            }
            else
            {
                // The preempted zone goes back into the queue before cancel, which only marks the
                // task Finished, so it never calls loaderFinished.
                mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
                mCurrentTask.cancel();
            }
        }

        if(!zone.getEnabled())
        {
            // A disabled zone finishes synchronously with zero duration; loaderFinished then pops
            // the next zone, so the queue keeps draining.
            loaderFinished(zone, new AdLoadResult(false, new Date().getTime(), 0, FuseCheckAdError.CHECKAD_WATERFALL_DISABLED, new HashSet<TimestampedVastError>()));
        }
        else
        {
            AdAdapter[] adaptersToLoad = mAdAdapterCollection.getAdaptersForZone(zone);
            mCurrentTask = mTaskFactory.newAdZoneLoaderTask(zone, adaptersToLoad, MAX_CONCURRENT_LOADS, mGlobalTimeout, loadReason, this);
            mCurrentTask.start();
        }
    }

    /**
     * Called from a task, or directly for a disabled zone; loadZone's lock is reentrant, so this
     * nested call into loadZone does not block.
     */
    @Override
    public void loaderFinished(AdZone zone, AdLoadResult result)
    {
        // Cleared before notifying and popping, so the next loadZone call starts a new task
        // instead of comparing against the finished one.
        mCurrentTask = null;
        if(null != mListener)
        {
            mListener.didFinishLoadingAdZone(zone, result);
        }

        // pop returns null once every reason's list is empty, which ends the chain.
        PrioritizedLoadReasonQueue.QueuedZone next = mQueue.pop();
        if(next != null)
        {
            loadZone(next.adZone, next.loadReason);
        }
    }

    public void setGlobalTimeout(int globalTimeout) {
        mGlobalTimeout = globalTimeout;
    }

    public void setListener(@NonNull Listener listener)
    {
        mListener = listener;
    }

    public interface Listener
    {
        void didFinishLoadingAdZone(AdZone zone, AdLoadResult result);
    }
}
