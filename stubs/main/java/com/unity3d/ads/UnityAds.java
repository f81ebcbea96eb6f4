// Stand-in for the Unity Ads SDK: a placement asked about gets an ad, played once when shown; when a test
// sets noFill, none is ready but the game's other placement, "rewardedVideo".
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    /** Set by a test to give the placements asked about no ad while "rewardedVideo" becomes ready. */
    public static boolean noFill;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> ready = new HashSet<String>();
    private static final Set<String> loading = new HashSet<String>();
    private static IUnityAdsListener listener;
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        initialized = gameId != null;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    /**
     * Empty here; in Unity Ads it turns on debug logging.
     */
    public static void setDebugMode(boolean debugMode) {
    }

    public static String getVersion() {
        return "2.1.0";
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId) && !noFill;
    }

    /**
     * Asking is what starts a load here, with the ad ready on the next main-thread turn, whereas
     * Unity Ads loads its placements by itself after initialize and this call only reports their
     * state.
     */
    public static PlacementState getPlacementState(final String placementId) {
        if (!initialized) {
            return PlacementState.NOT_AVAILABLE;
        }
        if (isReady(placementId)) {
            return PlacementState.READY;
        }
        if (loading.add(placementId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading.remove(placementId);
                    String filled = noFill ? "rewardedVideo" : placementId;
                    ready.add(filled);
                    listener.onUnityAdsReady(filled);
                }
            });
        }
        return PlacementState.WAITING;
    }

    public static void show(Activity activity, final String placementId) {
        if (!ready.remove(placementId)) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
