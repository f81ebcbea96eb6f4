/*
 * Wraps android.util.Log, prefixing every tag with Fuse. and gating all but the public_* calls on
 * one shared flag. The flag starts off, and only enableInternalLogging sets it. Nothing here
 * clears it, so once it is on it stays on.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * The SDK's log. The public_* calls are meant for the game's developer and always print; the
 * others print only once internal logging has been enabled (see DebugSettings).
 */
public final class FuseLog {
    private static final String PREFIX = "Fuse.";
    /**
     * The field is volatile so that enabling logging on one thread is seen by logging calls made
     * on other threads.
     */
    private static volatile boolean sInternalLogging = false;

    private FuseLog() {
    }

    public static void enableInternalLogging() {
        sInternalLogging = true;
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text null, and the prefix makes a tag of
        // MRAIDView log as Fuse.MRAIDView.
        if (sInternalLogging) Log.v(PREFIX + tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sInternalLogging) Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sInternalLogging) Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sInternalLogging) Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sInternalLogging) Log.w(PREFIX + tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        if (sInternalLogging) Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sInternalLogging) Log.e(PREFIX + tag, String.valueOf(msg), t);
    }

    public static void public_w(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void public_e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }
}
