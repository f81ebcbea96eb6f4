package com.peltabex.mediation.ads.loading;

import com.peltabex.mediation.ads.model.AdapterLoadError;

/**
 * An adapter's load failure and when it came, in ms since its zone's load started.
 */
public class TimestampedProviderStatus
{
    /**
     * Milliseconds from the zone's load start to this failure, e.g. 1500 for 1.5 s.
     */
    public final int duration;
    public final AdapterLoadError error;

    public TimestampedProviderStatus(int duration, AdapterLoadError error)
    {
        this.duration = duration;
        this.error = error;
    }
}
