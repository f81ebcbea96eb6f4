/*
 * Applies a session-start response. A non-empty session ID is stored in the request builder, the
 * push manager is told the session began, auto-loading after ad close may be switched off, and a
 * delayed ad-body request is posted. onPostHandle notifies the listener and debug state and, when
 * requested, loads the "Default" zone; those steps run whether or not a session ID was present.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.StringUtil;

/**
 * Session start response handler.
 */
public class NewSessionHandler implements ResponseHandler {

    @NonNull private final RequestBuilder mRequestBuilder;
    @NonNull private final FuseSDKListener mListener;
    @NonNull private final FuseDebug mFuseDebug;
    @NonNull private final PushNotificationManager mPushNotificationManager;
    @NonNull private final AdManager mAdManager;
    @NonNull private final AdBodyRequestManager mAdBodyRequestManager;

    public NewSessionHandler(@NonNull RequestBuilder requestBuilder,
                             @NonNull FuseSDKListener listener,
                             @NonNull FuseDebug fuseDebug,
                             @NonNull PushNotificationManager pushNotificationManager,
                             @NonNull AdManager adManager,
                             @NonNull AdBodyRequestManager adBodyRequestManager) {
        mRequestBuilder = requestBuilder;
        mListener = listener;
        mFuseDebug = fuseDebug;
        mPushNotificationManager = pushNotificationManager;
        mAdManager = adManager;
        mAdBodyRequestManager = adBodyRequestManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // A null or empty session ID skips every step in this block, including the autoload and
        // delay settings below.
        if (!StringUtil.isNullOrEmpty(response.sessionID)) {
            handled = true;
            mRequestBuilder.setSessionID(response.sessionID);
            mPushNotificationManager.onSessionStarted();

            // Only an explicit false disables autoload on ad close; a null flag leaves the current
            // behaviour unchanged.
            if (response.autoloadOnAdClose != null && !response.autoloadOnAdClose) {

                mAdManager.disableAutoLoadOnAdClose();
            }

            // Falls back to 30000 when the response omits the delay, so a missing value posts with
            // 30000 while a value of 5000 posts with 5000.
            int delay = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : 30000;
            mAdBodyRequestManager.postRequest(delay);
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        mListener.sessionStartReceived();
        mFuseDebug.setSessionStarted();

        // Only an explicit true triggers the load; null counts as false.
        if (response.autoloadOnStart != null && response.autoloadOnStart) {
            mAdManager.loadZone("Default", LoadReason.Other);
        }
    }
}
