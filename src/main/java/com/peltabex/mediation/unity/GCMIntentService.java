/*
 * Handles registration replies and push messages through the base class, plus the open action that
 * its own notifications send back to this same service. Each message becomes a notification whose
 * icons come from PersistentStorage and fall back to the app icon. Tapping it reports the click,
 * then starts the stored open intent, or the app's launch activity when none is stored.
 */
package com.peltabex.mediation.unity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.push.FuseGCMBaseIntentService;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.PersistentStorage;

import java.net.URISyntaxException;

/**
 * The intent service FuseUnityGCMReceiver names. Passes a new registration id to
 * PushNotificationManager, and posts each push message as a notification with the icons that
 * registerForPush stored; opening it reports the click and then starts the stored open intent.
 */
public class GCMIntentService extends FuseGCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    private static final String ACTION_OPEN = "com.peltabex.mediation.push.OPEN";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String CHANNEL_ID = "push";

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        if (!ACTION_OPEN.equals(intent.getAction())) {
            super.onHandleIntent(intent);
            return;
        }
        PushNotificationManager.onNotificationClicked(intent.getStringExtra(EXTRA_NOTIFICATION_ID));
        String openIntent = new PersistentStorage(this).getValue(PersistentStorage.GCM_OPEN_INTENT);
        try {
            Intent open = openIntent != null ? Intent.parseUri(openIntent, 0) : getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (URISyntaxException e) {
            // When the stored URI does not parse, this logs it and opens nothing; the click has
            // already been reported above.
            FuseLog.e(TAG, "Stored open intent is not valid", e);
        }
    }

    @Override
    protected void onRegistered(@NonNull Context context, @NonNull String registrationId) {
        PushNotificationManager.onGCMTokenReceived(registrationId);
    }

    @Override
    protected void onMessage(@NonNull Context context, @NonNull Intent intent) {
        PersistentStorage storage = new PersistentStorage(context);
        String notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);
        int icon = storage.getInt(PersistentStorage.GCM_ICON_ID, context.getApplicationInfo().icon);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification must belong to a channel, and creating the same channel
        // again on later messages is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, GCMIntentService.class)
                .setAction(ACTION_OPEN)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        builder.setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), storage.getInt(PersistentStorage.GCM_DRAWER_ICON_ID, icon)))
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(context, String.valueOf(notificationId).hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The notification id is used as the tag with a fixed id of 0, so a later message with the
        // same notification_id replaces the one shown.
        manager.notify(notificationId, 0, builder.build());
    }
}
