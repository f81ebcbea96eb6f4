/*
 * Gives the inherited broadcast receiver the Unity intent service class name. The name is fixed,
 * and the context argument is not used.
 */
package com.peltabex.mediation.unity;

import android.content.Context;

import com.peltabex.mediation.push.FuseGCMBroadcastReceiver;

public class FuseUnityGCMReceiver extends FuseGCMBroadcastReceiver {

    static final String getDefaultIntentServiceClassName(Context context) {
        return "com.peltabex.mediation.unity.GCMIntentService";
    }

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return getDefaultIntentServiceClassName(context);
    }
}
