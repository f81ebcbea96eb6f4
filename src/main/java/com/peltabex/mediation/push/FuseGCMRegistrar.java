package com.peltabex.mediation.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.PersistentStorage;

/**
 * Registers the app for push messages through the platform's c2dm intents, which the device's
 * Google services package answers with a registration broadcast to FuseGCMBroadcastReceiver. The
 * registration id is kept in PersistentStorage under its GCM keys.
 */
public final class FuseGCMRegistrar {
    private static final String TAG = "FuseGCMRegistrar";
    private static final String GSF_PACKAGE = "com.google.android.gms";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    private FuseGCMRegistrar() {
    }

    /**
     * Throws IllegalStateException when the device has no Google services package to register
     * with.
     */
    public static void checkDevice(@NonNull Context context) {
        try {
            // Only whether the package is installed matters; its info is not used.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException when the app's manifest lacks the C2D_MESSAGE permission or a
     * receiver guarded by the c2dm SEND permission.
     */
    public static void checkManifest(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // Throws NameNotFoundException when the app defines no such permission, which the
            // catch below reports.
            packageManager.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            // receivers is null when the manifest declares none, which ends in the exception
            // below.
            if (packageInfo.receivers != null) {
                for (ActivityInfo receiver : packageInfo.receivers) {
                    if (PERMISSION_SEND.equals(receiver.permission)) {
                        return;
                    }
                }
            }
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + packageName + ".permission.C2D_MESSAGE");
        }
    }

    public static void register(@NonNull Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Set so that only the Google services package receives the request.
        intent.setPackage(GSF_PACKAGE);
        // The pending intent names the calling app to Google services; its own intent carries
        // nothing.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Sender ids are comma joined: ("12", "34") sends "12,34", and no ids send an empty
        // string.
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        FuseLog.d(TAG, "Registering for senders " + intent.getStringExtra("sender"));
        context.startService(intent);
    }

    /**
     * Forgets the stored registration at once and asks Google services to drop it.
     */
    public static void unregister(@NonNull Context context) {
        // Cleared before the request is sent, so getRegistrationId returns "" even before Google
        // services answers.
        setRegistrationId(context, "");
        setRegisteredOnServer(context, false);
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(intent);
    }

    /**
     * @return the stored registration id, or "" when there is none or it was stored by another
     * version of the app.
     */
    @NonNull
    public static String getRegistrationId(@NonNull Context context) {
        PersistentStorage storage = new PersistentStorage(context);
        String registrationId = storage.getValue(PersistentStorage.GCM_TOKEN);
        // An id stored under another versionCode, or with no version stored, reads as "", as after
        // an app update.
        if (registrationId == null || storage.getInt(PersistentStorage.GCM_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    static void setRegistrationId(@NonNull Context context, @NonNull String registrationId) {
        PersistentStorage storage = new PersistentStorage(context);
        storage.setValue(PersistentStorage.GCM_TOKEN, registrationId);
        // The current versionCode is stored with the id; getRegistrationId compares against it.
        storage.setValue(PersistentStorage.GCM_APP_VERSION, getAppVersion(context));
    }

    public static boolean isRegisteredOnServer(@NonNull Context context) {
        // Only the stored string "true" counts; a missing value reads as false.
        return "true".equals(new PersistentStorage(context).getValue(PersistentStorage.GCM_TOKEN_ON_SERVER));
    }

    public static void setRegisteredOnServer(@NonNull Context context, boolean flag) {
        new PersistentStorage(context).setValue(PersistentStorage.GCM_TOKEN_ON_SERVER, flag);
    }

    private static int getAppVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should not fail; if it does, callers get an
            // unchecked exception.
            throw new IllegalStateException("Could not get package name", e);
        }
    }
}
