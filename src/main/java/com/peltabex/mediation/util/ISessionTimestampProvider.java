package com.peltabex.mediation.util;

/**
 * Lets the session start time be supplied without tying callers to one source.
 */
public interface ISessionTimestampProvider {
    /** When the current session started, in milliseconds. */
    long getSessionTimestampMS();
}
