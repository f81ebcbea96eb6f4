/*
 * Measures milliseconds since start() by the wall clock; before start() the count runs from the
 * epoch, because startTime is 0.
 */
package com.peltabex.mediation.ads;

import java.util.Date;

public class DurationTimer
{
    private long startTime;

    public DurationTimer()
    {
        startTime = 0;
    }

    public long getCurrentDuration()
    {
        return new Date().getTime() - startTime;
    }

    public void start()
    {
        startTime = new Date().getTime();
    }
}
