/*
 * Holds the zones waiting to load, one list per LoadReason, walked from highest to lowest
 * priority. add keeps a single entry per zone at the highest priority it has been queued with. pop
 * takes the front zone of the highest-priority non-empty list.
 */
package com.peltabex.mediation.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class PrioritizedLoadReasonQueue
{
    /**
     * Sorted once from highest to lowest priority; add and pop both walk it in this order.
     */
    private final LoadReason[] prioritySortedReasons;
    @NonNull
    private final HashMap<LoadReason, ArrayList<AdZone>> mQueues;

    public static class LoadReasonComparator implements Comparator<LoadReason>
    {
        @Override
        public int compare(LoadReason lhs, LoadReason rhs)
        {
            // Sorts in descending order: for priorities 1 and 5, compare(1, 5) gives 4, so 5 comes
            // first.
            return rhs.getPriority() - lhs.getPriority();
        }
    }

    public PrioritizedLoadReasonQueue()
    {
        mQueues = new HashMap<LoadReason, ArrayList<AdZone>>(LoadReason.values().length);

        prioritySortedReasons = LoadReason.values().clone();
        Arrays.sort(prioritySortedReasons, new LoadReasonComparator());

        for (LoadReason reason : LoadReason.values())
        {
            mQueues.put(reason, new ArrayList<AdZone>());
        }
    }

    /**
     * A zone already queued at a higher priority stays there, in the same position; a zone at a
     * lower priority moves to the front of the new reason's list and is removed from the lower
     * list. For example, Z queued at priority 1 and added at 3 moves to 3.
     */
    public void add(@NonNull AdZone zone, @NonNull LoadReason loadReason)
    {
        boolean found = false;
        for (LoadReason reason : prioritySortedReasons)
        {
            ArrayList<AdZone> zones = mQueues.get(reason);
            if(!found)
            {
                if (reason == loadReason)
                {
                    zones.remove(zone);
                    zones.add(0, zone); // Within the same priority, the most recently added zone is loaded first.
                }
                // Becomes true at the first list holding the zone, so any later, lower-priority
                // list has its copy removed.
                found = zones.contains(zone);
            }
            else
            {
                zones.remove(zone); // if we've already found the zone, it's appropriate to remove it now.
            }
        }
    }

    @Nullable
    public QueuedZone pop()
    {
        QueuedZone zone = null;
        for (LoadReason reason : prioritySortedReasons)
        {
            ArrayList<AdZone> zones = mQueues.get(reason);
            if (!zones.isEmpty())
            {
                // remove(0) takes the front entry, which is the most recently added zone of that
                // priority.
                zone = new QueuedZone(zones.remove(0), reason);
                break;
            }
        }
        return zone;
    }

    public static class QueuedZone
    {
        public final AdZone adZone;
        public final LoadReason loadReason;

        public QueuedZone(AdZone adZone, LoadReason loadReason)
        {
            this.adZone = adZone;
            this.loadReason = loadReason;
        }
    }
}
