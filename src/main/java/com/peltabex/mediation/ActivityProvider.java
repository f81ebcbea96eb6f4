/*
 * Keeps an Activity behind a weak reference that set replaces, so callers receive the current
 * Activity while it lives and null after it has been collected.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/** Holds the game's current Activity without keeping it alive. */
public class ActivityProvider {
    @NonNull
    private WeakReference<Activity> mActivity;

    public ActivityProvider(@NonNull Activity activity) {
        set(activity);
    }

    @Nullable
    public Activity get() {
        // Null once the referenced Activity has been garbage-collected.
        return mActivity.get();
    }

    public void set(@NonNull Activity activity) {
        mActivity = new WeakReference<>(activity);
    }
}
