package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the API server: its type, its named values and who hears the reply.
 */
public class Action {

    @NonNull public final ActionType actionType;
    @NonNull public final Params params;
    @Nullable public final ActionListener listener;

    public Action(@NonNull ActionType actionType, @NonNull Params params, @Nullable ActionListener listener) {
        this.actionType = actionType;
        this.params = params;
        this.listener = listener;
    }

    /**
     * The action as it is sent: {"action": type value, ...params in the order they were put}.
     */
    @NonNull
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Put first, so a param named "action" would overwrite it.
        json.put("action", actionType.value());
        for (Map.Entry<String, Object> entry : params.values.entrySet()) {
            // JSONObject.NULL, because put with null would remove the key instead of sending null.
            json.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : JSONObject.NULL);
        }
        return json;
    }

    /**
     * Named values of an action, kept in the order they were put. A null value is sent as null.
     */
    public static class Params {
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        public void put(@NonNull String key, @Nullable Object value) {
            values.put(key, value);
        }
    }

    /**
     * Hears the reply to an action on the main thread. The object given here is handed back to
     * both callbacks.
     */
    public static abstract class ActionListener<T> {
        /**
         * Held strongly for as long as this listener is kept.
         */
        private final T mRef;

        public ActionListener(T ref) {
            mRef = ref;
        }

        public abstract void onActionRequestCompleted(T ref, @NonNull Response response);

        public abstract void onActionRequestFailed(T ref, @NonNull FuseError error);

        /**
         * Package-private so only the request delivers results.
         */
        void completed(@NonNull Response response) {
            onActionRequestCompleted(mRef, response);
        }

        void failed(@NonNull FuseError error) {
            onActionRequestFailed(mRef, error);
        }
    }
}
