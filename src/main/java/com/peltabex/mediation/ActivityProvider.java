package com.peltabex.mediation;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/** Holds the game's current Activity without keeping it alive. */
public class ActivityProvider {
    @Nullable
    private WeakReference<Activity> mActivity;

    public ActivityProvider(@Nullable Activity activity) {
        set(activity);
    }

    @Nullable
    public Activity get() {
        return mActivity != null ? mActivity.get() : null;
    }

    public void set(@Nullable Activity activity) {
        mActivity = activity != null ? new WeakReference<>(activity) : null;
    }
}
