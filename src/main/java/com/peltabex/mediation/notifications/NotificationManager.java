/*
 * Shows in-game messages as dialogs, one at a time. showNotifications builds a NotificationQueue
 * over the current messages and calls processNotificationQueue. That method either shows the next
 * message or skips it, based on per-message counts kept in PersistentStorage. A shown message's
 * dialog calls onMessageClosed when it is clicked or cancelled, and onMessageClosed calls
 * processNotificationQueue again. So the queue only advances through these dialog callbacks, and
 * the listener gets notificationWillClose once the queue runs out.
 */
package com.peltabex.mediation.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.PersistentStorage;

/**
 * Class to manage how in game notifications are shown within the SDK
 */

public class NotificationManager {

    /**
     * Builds the dialog for one message, and its listeners call back into the manager given by
     * setManager. That link must be set before any dialog is closed; the NotificationManager
     * constructor sets it.
     */
    public static class NotificationDialogFactory {
        private NotificationManager manager;

        /**
         * Only shows the dialog and returns it; the caller does not advance the queue, because the
         * next message is started from the click and cancel callbacks.
         */
        public AlertDialog displayDialogForMessage(@NonNull final Message message,
                                                   @NonNull final Context context,
                                                   @NonNull final NotificationQueue queue) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(message.title);
            builder.setMessage(message.body);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Any button other than the negative one counts as actioned, so the lone
                    // neutral button and the positive button both report a click.
                    boolean wasActioned = which != DialogInterface.BUTTON_NEGATIVE;
                    manager.onMessageClosed(message, wasActioned, queue, context);
                }
            };
            // You cannot choose to ignore a url action when displaying a mandatory message
            if (message.mandatory || false == message.isUrl) {
                // With a single button, pressing it always counts as taking the action.
                builder.setNeutralButton(message.actionTitle, onClickListener);
            } else {
                // Only a non-mandatory URL message gets a choice, where the cancel title marks the
                // decline button.
                builder.setPositiveButton(message.actionTitle, onClickListener);
                builder.setNegativeButton(message.cancelTitle, onClickListener);
            }
            // Leaving the dialog with back or a tap outside it is a decline, so the queue goes on.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    manager.onMessageClosed(message, false, queue, context);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return alert;
        }

        public void setManager(@NonNull NotificationManager manager) {
            this.manager = manager;
        }
    }

    /**
     * A cursor over a fixed message array, shared by every dialog opened during one
     * showNotifications run.
     */
    public static class NotificationQueue {
        private final Message[] messages;
        private int index = 0;

        NotificationQueue(@NonNull Message[] messages) {
            this.messages = messages;
        }

        @Nullable
        public Message nextMessage() {
            // Post-increment returns the current slot and then moves on. With two messages, index
            // goes 0, 1, then 2, which returns null and ends the run.
            return messages.length > index ? messages[index++] : null;
        }
    }

    private static final String TAG = "NotificationManager";
    /**
     * Sent with every viewed report made during processing.
     */
    private final int gamePlayCount;

    @NonNull
    private final NotificationDialogFactory dialogFactory;
    @NonNull
    private final PersistentStorage persistentStorage;
    @NonNull
    private final API api;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final FuseSDKListener mListener;
    /**
     * Starts empty rather than null, so showNotifications and isNotificationAvailable see a length
     * of zero before setMessages is called.
     */
    @NonNull
    private Message[] messages = new Message[0];

    NotificationManager(int gamePlayCount, @NonNull NotificationDialogFactory dialogFactory,
                                    @NonNull PersistentStorage persistentStorage,
                                    @NonNull API api,
                                    @NonNull ActivityProvider activityProvider,
                                    @NonNull FuseSDKListener listener) {

        this.gamePlayCount = gamePlayCount;
        this.dialogFactory = dialogFactory;
        // Gives dialog callbacks this instance to continue the queue on.
        this.dialogFactory.setManager(this);
        this.persistentStorage = persistentStorage;
        this.api = api;
        this.mActivityProvider = activityProvider;
        mListener = listener;
    }

    public NotificationManager(int gamePlayCount,
                               @NonNull PersistentStorage persistentStorage,
                               @NonNull API api,
                               @NonNull ActivityProvider activityProvider,
                               @NonNull FuseSDKListener listener) {

        this(gamePlayCount, new NotificationDialogFactory(),
                persistentStorage, api, activityProvider, listener);
    }

    @NonNull
    public Message[] getMessages() {
        return messages;
    }

    public boolean isNotificationAvailable() {
        return messages.length > 0;
    }

    /**
     * Reports the click and forwards the message's action only when actioned, but always moves to
     * the next message, so a decline does not stop the run.
     */
    void onMessageClosed(@NonNull Message message, boolean wasActioned, @NonNull NotificationQueue queue, @NonNull Context context) {
        if (wasActioned) {
            api.reportFuseNotificationClicked(message.id, null);
            mListener.notificationAction(message.action);
        }
        processNotificationQueue(queue, context);
    }

    // Process the next message in a queue
    void processNotificationQueue(@NonNull NotificationQueue queue, @NonNull Context context) {
        Message message = queue.nextMessage();
        // Queue exhausted: the listener is told the notifications are closing.
        if (null == message) {
            mListener.notificationWillClose();
            FuseLog.d(TAG, "Finished displaying messages");
            return;
        }
        String shownCountKey = message.getShownCountKey();
        String skippedCountKey = message.getSkippedCountKey();

        // Counts are stored per message under its own keys and default to 0 when never written.
        int shownCount = persistentStorage.getInt(shownCountKey,0);
        int skippedCount = persistentStorage.getInt(skippedCountKey,0);

        if (message.shouldBeShown(shownCount,skippedCount)) {
            FuseLog.v(TAG, "Showing in app notification: "+message.toString());
            api.reportFuseNotificationViewed(message.getID(), gamePlayCount, null);
            // The count is saved before the dialog opens, for example a stored 2 becomes 3, so the
            // view counts even if the dialog is never closed.
            shownCount++;
            persistentStorage.setValue(shownCountKey, shownCount);
            dialogFactory.displayDialogForMessage(message, context, queue);
        } else {
            FuseLog.v(TAG, "Skipping in app notification: "+message.toString());
            skippedCount++;
            persistentStorage.setValue(skippedCountKey,skippedCount);
            // No dialog is shown, so the next message is processed at once instead of waiting for
            // a callback.
            processNotificationQueue(queue, context);
        }
    }

    public void setMessages(@NonNull Message[] messages) {
        // A queue already in progress keeps the array it was built from; only later
        // showNotifications calls see the new one.
        this.messages = messages;
    }

    public void showNotifications() {
        Activity activity = mActivityProvider.get();
        if (null == activity) {
            FuseLog.public_w(TAG, "Show notifications request could not be completed as no activity is available to it");
            // Both early exits still call notificationWillClose, so the listener hears a close
            // even when nothing was shown.
            mListener.notificationWillClose();
            return;
        }
        if (0 == this.messages.length) {
            FuseLog.d(TAG, "Show notifications request but no notifications exist");
            mListener.notificationWillClose();
            return;
        }
        NotificationQueue queue = new NotificationQueue(this.messages);

        processNotificationQueue(queue, activity);
    }
}
