/*
 * Forwards every broadcast it gets, with its action and extras unchanged, to a service of this app
 * whose class a subclass names, and reports success to the sender of an ordered broadcast.
 */
package com.peltabex.mediation.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltabex.mediation.log.FuseLog;

/**
 * Receives the c2dm registration and message broadcasts and hands each to the intent service that
 * getGCMIntentServiceClassName names.
 */
public abstract class FuseGCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "FuseGCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        FuseLog.v(TAG, "Handing " + intent.getAction() + " to " + className);
        // Rewrites the intent's target to the named class in this app's package; the action and
        // extras stay as received.
        intent.setClassName(context, className);
        context.startService(intent);
        setResult(Activity.RESULT_OK, null, null);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
