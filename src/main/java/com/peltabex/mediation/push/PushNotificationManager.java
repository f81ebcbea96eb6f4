/*
 * Handles push-notification setup and reporting through one shared manager that init replaces on
 * each call. registerForPush saves the open intent, first sender id and icon ids. It then either
 * reuses a stored token or asks FuseGCMRegistrar for a new one. Tokens and notification clicks
 * that arrive through the static callbacks reach the API only once onSessionStarted has run. Until
 * then they wait in static fields.
 */
package com.peltabex.mediation.push;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.StringUtil;

public class PushNotificationManager {
    private static final String TAG = "PushNotificationManager";
    @NonNull
    private final API mApi;
    @NonNull
    private final PersistentStorage mPersistentStorage;
    @Nullable
    private static PushNotificationManager sInstance;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final FuseSDKListener mListener;
    /**
     * Holds only the latest click from before the session started, because each later click
     * overwrites it.
     */
    @Nullable
    private static String notificationIdOpenedBeforeSession = null;
    /**
     * Static, so a token that arrives before init is still kept. onSessionStarted forwards it and
     * then clears it.
     */
    @Nullable
    private static String queuedGCMToken;
    /**
     * The last token received, attached to click reports. If no token has arrived yet, an empty
     * string is sent instead.
     */
    @Nullable
    private static String mGcmToken;
    private boolean hasSessionStarted = false;

    private PushNotificationManager(@NonNull API api, @NonNull PersistentStorage persistentStorage, @NonNull ActivityProvider activityProvider, @NonNull DeviceInfo deviceInfo, @NonNull FuseSDKListener listener) {
        this.mApi = api;
        this.mPersistentStorage = persistentStorage;
        this.mActivityProvider = activityProvider;
        this.mDeviceInfo = deviceInfo;
        this.mListener = listener;
    }

    @Nullable
    public static PushNotificationManager getInstance() {
        return sInstance;
    }

    public static PushNotificationManager init(@NonNull API api, @NonNull PersistentStorage persistentStorage, @NonNull ActivityProvider activityProvider, @NonNull DeviceInfo deviceInfo, @NonNull FuseSDKListener listener) {
        // The new instance starts with hasSessionStarted false, so callbacks queue again until its
        // own onSessionStarted runs. The static queued values carry over to the new instance.
        sInstance = new PushNotificationManager(api, persistentStorage, activityProvider, deviceInfo, listener);
        return sInstance;
    }

    public void onSessionStarted() {
        this.hasSessionStarted = true;
        // The token is forwarded first, so a click reported just after it can already use it
        // through mGcmToken.
        if(!StringUtil.isNullOrEmpty(queuedGCMToken)) {
            acceptNewGCMToken(queuedGCMToken);
            queuedGCMToken = null;
        }
        if(notificationIdOpenedBeforeSession != null) {
            // reportNotificationOpened clears the pending id, so the click is not reported again.
            reportNotificationOpened(notificationIdOpenedBeforeSession);
        }
    }

    private void acceptNewGCMToken(@NonNull String gcmToken) {
        mApi.registerPushNotificationToken(gcmToken, null);
        mListener.didReceiveGCMRegistrationToken(gcmToken);
    }

    /**
     * Only senderIds[0] is saved to storage, but all sender ids are passed to the registrar.
     */
    public void registerForPush(@Nullable Intent intent, int notificationIconResourceId, int largeIconResourceId, String... senderIds) {
        if(senderIds.length == 0) {
            FuseLog.public_e(TAG, "Can not register for push notifications due to invalid parameters");
            return;
        }

        Activity activity = mActivityProvider.get();
        // An activity is needed only when a fallback value is needed, so a null activity stops
        // registration only in that case.
        if(intent == null) {
            if(activity == null) {
                FuseLog.public_e(TAG, "Can not register for push notifications due to invalid activity");
                return;
            }
            intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
        }

        if(notificationIconResourceId <= 0) {
            if(activity == null) {
                FuseLog.public_e(TAG, "Can not register for push notifications due to invalid activity");
                return;
            }
            notificationIconResourceId = activity.getApplicationInfo().icon;
        }

        mDeviceInfo.getAppName();

        // A stored token skips the registrar and goes through onGCMTokenReceived, so it is queued
        // or sent depending on the session state.
        String existingRegistrationID = getStoredRegistrationID();
        mPersistentStorage.setValue(PersistentStorage.GCM_OPEN_INTENT, intent.toUri(0));
        mPersistentStorage.setValue(PersistentStorage.GCM_SENDER_ID, senderIds[0]);
        mPersistentStorage.setValue(PersistentStorage.GCM_ICON_ID, notificationIconResourceId);
        // When there is no valid large icon, the small icon is reused; for example,
        // largeIconResourceId 0 with icon 7 stores 7 for both.
        mPersistentStorage.setValue(PersistentStorage.GCM_DRAWER_ICON_ID, largeIconResourceId > 0?largeIconResourceId:notificationIconResourceId);

        if(StringUtil.isNullOrEmpty(existingRegistrationID)) {
            requestGCMToken(senderIds);
        } else {
            onGCMTokenReceived(existingRegistrationID);
        }
    }

    public void clearCachedPushToken() {
        // After this, the next registerForPush finds no stored token and requests a new one.
        mPersistentStorage.setValue(PersistentStorage.GCM_TOKEN, null);
    }

    public static void onGCMTokenReceived(@NonNull String gcmToken) {
        FuseLog.d(TAG, "Received GCM Token: " + gcmToken);
        mGcmToken = gcmToken;

        PushNotificationManager instance = getInstance();
        // If there is no instance or the session has not started, only the latest token is kept
        // for onSessionStarted.
        if(instance != null && instance.hasSessionStarted) {
            instance.acceptNewGCMToken(gcmToken);
        } else {
            queuedGCMToken = gcmToken;
        }
    }

    public static void onNotificationClicked(@NonNull String notificationId) {
        PushNotificationManager instance = getInstance();
        if(instance != null && instance.hasSessionStarted) {
            instance.reportNotificationOpened(notificationId);
        } else {
            notificationIdOpenedBeforeSession = notificationId;
        }
    }

    private void reportNotificationOpened(String notificationId) {
        notificationIdOpenedBeforeSession = null;
        mApi.reportPushNotificationClicked(notificationId, mGcmToken != null ? mGcmToken : "", null);
    }

    private String getStoredRegistrationID() {
        return mPersistentStorage.getValue(PersistentStorage.GCM_TOKEN);
    }

    private void requestGCMToken(String[] senderIds) {
        Activity activity = mActivityProvider.get();
        if(activity == null) {
            FuseLog.public_e(TAG, "Could not register for push notifications as no valid activity was found");
        } else {
            FuseGCMRegistrar.register(activity, senderIds);
        }
    }
}
