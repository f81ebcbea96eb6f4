// Stand-in for the AdColony SDK: each zone has an ad once asked for one; no fill when a test sets noFill.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    /** Set by a test to make every request go unfilled. */
    public static boolean noFill;

    static final Handler handler = new Handler(Looper.getMainLooper());
    static AdColonyRewardListener rewardListener;
    private static boolean configured;

    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        configured = appId != null && zoneIds.length > 0;
    }

    public static String getSDKVersion() {
        return "3.0.0";
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (!configured) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (noFill) {
                    listener.onRequestNotFilled(new AdColonyZone());
                } else {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                }
            }
        });
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }
}
