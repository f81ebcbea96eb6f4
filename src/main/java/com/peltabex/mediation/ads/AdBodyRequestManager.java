/*
 * Debounces ad-body requests: each postRequest cancels any pending Request on the handler and
 * schedules a new one after the given delay, so only the latest call runs. When it runs, a Request
 * clears the pending slot under the shared lock, then gathers orientation, timezone name and
 * offset, visible window size and Wi-Fi state and passes them to the API's ad body request.
 */
package com.peltabex.mediation.ads;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.TimezoneInfo;

public class AdBodyRequestManager {

    /**
     * Thirty seconds, in the milliseconds that postRequest's delay uses.
     */
    public static final int DEFAULT_DELAY_MS = 30 * 1000;
    private static final String TAG = "AdBodyRequestManager";

    /**
     * Guards mQueuedRequest, which postRequest and Request.run may touch from different threads.
     */
    private final Object mRequestLock = new Object();
    @NonNull
    private final API mApi;
    @NonNull
    private final Handler mHandler;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @Nullable
    private Request mQueuedRequest;

    public AdBodyRequestManager(@NonNull API api, @NonNull Handler handler,
        @NonNull OrientationProvider orientationProvider, @NonNull DeviceInfo deviceInfo,
        @NonNull TimezoneInfo timezoneInfo) {
        mApi = api;
        mHandler = handler;
        mOrientationProvider = orientationProvider;
        mDeviceInfo = deviceInfo;
        mTimezoneInfo = timezoneInfo;
    }

    public void postRequest(int delayMs) {

        synchronized (mRequestLock) {
            // Removing the old request before replacing the reference means two quick calls with
            // delays of 30000 then 5000 leave only the second, which runs after 5000 ms.
            if (mQueuedRequest != null) {
                mHandler.removeCallbacks(mQueuedRequest);
            }
            mQueuedRequest = new Request();
            mHandler.postDelayed(mQueuedRequest, delayMs);
        }
    }

    private class Request implements Runnable {

        @Override
        public void run() {
            synchronized (mRequestLock) {
                // Cleared before the API call so that a postRequest made meanwhile schedules a
                // fresh request instead of trying to remove this one, which is already running.
                mQueuedRequest = null;
            }
            int orientation = mOrientationProvider.getOrientation();
            String timezone = mTimezoneInfo.getTimezoneAbbreviation();
            String tzOffset = String.valueOf(mTimezoneInfo.getTimezoneOffset());
            DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();

            mApi.requestAdBodies(orientation,
                timezone,
                tzOffset,
                visibleWindowSize.height,
                visibleWindowSize.width,
                visibleWindowSize.top,
                visibleWindowSize.bottom,
                mDeviceInfo.isConnectedToWifi(),
                null);


        }
    }
}
