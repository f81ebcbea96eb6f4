/*
 * Turns the c2dm intents that the receiver forwards into calls on a subclass. A registration reply
 * is stored and then passed to onRegistered, and a received message goes to onMessage.
 * IntentService runs onHandleIntent on its own worker thread, one intent at a time.
 */
package com.peltabex.mediation.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.peltabex.mediation.log.FuseLog;

/**
 * Base of the intent service that FuseGCMBroadcastReceiver hands the c2dm broadcasts to: stores a
 * new registration id before passing it on, and passes messages on.
 */
public abstract class FuseGCMBaseIntentService extends IntentService {
    private static final String TAG = "FuseGCMBaseIntentService";

    protected FuseGCMBaseIntentService() {
        // The name given to IntentService is only the name of its worker thread.
        super("FuseGCMIntentService");
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        if (FuseGCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                // The id is stored before the callback, so FuseGCMRegistrar.getRegistrationId
                // already returns it inside onRegistered.
                FuseGCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.hasExtra("error")) {
                FuseLog.e(TAG, "Registration failed: " + intent.getStringExtra("error"));
            }
        } else if (FuseGCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }

    protected abstract void onRegistered(@NonNull Context context, @NonNull String registrationId);

    protected abstract void onMessage(@NonNull Context context, @NonNull Intent intent);
}
