package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.notifications.NotificationManager;

/**
 * Manage in app messages.
 */
public class InAppNotificationHandler implements ResponseHandler {

    private final NotificationManager mNotificationManager;

    public InAppNotificationHandler(NotificationManager notificationManager) {
        mNotificationManager = notificationManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {

        boolean handled = false;

        // No null check: the builder always hands the response an array, empty when the reply
        // carries no messages.
        if (response.messages.length > 0) {
            handled = true;
            mNotificationManager.setMessages(response.messages);
        }

        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
