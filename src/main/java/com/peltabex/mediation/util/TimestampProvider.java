package com.peltabex.mediation.util;

/** The current time in milliseconds. */
public class TimestampProvider implements Provider<Long> {
    @Override
    public Long get() {
        // This is wall-clock time, so it jumps when the device clock is changed.
        return System.currentTimeMillis();
    }
}
