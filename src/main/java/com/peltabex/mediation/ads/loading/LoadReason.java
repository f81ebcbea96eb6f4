package com.peltabex.mediation.ads.loading;

/**
 * Why a zone is loaded. A higher priority loads first and may preempt a lower one.
 */
public enum LoadReason
{
    /** The game is waiting to show an ad. */
    Show(2),
    /** The game asked to have an ad ready. */
    Preload(1),
    /** The SDK loads on its own (session start, after a close). */
    Other(0);

    /**
     * Compared as plain ints: Show (2) outranks Preload (1), which outranks Other (0).
     */
    private final int priority;

    LoadReason(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }
}
