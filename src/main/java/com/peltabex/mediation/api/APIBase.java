package com.peltabex.mediation.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.Volley;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers the actions posted during one turn of the action handler's looper and sends them to the
 * server as one request. Actions the server has switched off are dropped.
 */
public class APIBase {
    private static final String TAG = "APIBase";

    @NonNull private final RequestQueue mRequestQueue;
    @NonNull private final RequestBuilder mRequestBuilder;
    @NonNull private final Handler mActionMessageHandler;
    @NonNull private final ActionBlocker mActionBlocker;
    @NonNull private final List<Action> mPendingActions = new ArrayList<>();

    private final Runnable mSendPendingActions = new Runnable() {
        @Override
        public void run() {
            List<Action> batch;
            synchronized (mPendingActions) {
                batch = new ArrayList<>(mPendingActions);
                mPendingActions.clear();
            }
            mRequestQueue.add(mRequestBuilder.createRequest(batch));
        }
    };

    public APIBase(@NonNull final Context context
            , @NonNull final RequestQueue requestQueue
            , @NonNull final RequestBuilder requestBuilder
            , @NonNull final Handler actionMessageHandler
            , @NonNull final ActionBlocker actionBlocker
    ) {
        mRequestQueue = requestQueue;
        mRequestBuilder = requestBuilder;
        mActionMessageHandler = actionMessageHandler;
        mActionBlocker = actionBlocker;
    }

    public APIBase(@NonNull final Context context
            , @NonNull final RequestBuilder requestBuilder
    ) {
        this(context
                , Volley.newRequestQueue(context, null)
                , requestBuilder
                , new Handler(Looper.getMainLooper())
                , new ActionBlocker()
        );
    }

    /**
     * Queues the action for the next request; may be called from any thread.
     */
    public void postAction(@NonNull Action action) {
        if (!mActionBlocker.isActionEnabled(action.actionType)) {
            FuseLog.d(TAG, "Action switched off by the server, not sent: " + action.actionType);
            return;
        }
        synchronized (mPendingActions) {
            mPendingActions.add(action);
            if (mPendingActions.size() > 1) {
                return;
            }
        }
        mActionMessageHandler.post(mSendPendingActions);
    }

    public void setActionEnabled(@Nullable ActionType actionType, boolean enabled) {
        mActionBlocker.setActionEnabled(actionType, enabled);
    }

    /**
     * The action types the server has switched off. All are on until the server says otherwise.
     */
    public static class ActionBlocker {
        private final Set<ActionType> mDisabled = Collections.synchronizedSet(new HashSet<ActionType>());

        public void setActionEnabled(@Nullable ActionType actionType, boolean enabled) {
            if (enabled) {
                mDisabled.remove(actionType);
            } else {
                mDisabled.add(actionType);
            }
        }

        public boolean isActionEnabled(@Nullable ActionType actionType) {
            return !mDisabled.contains(actionType);
        }
    }
}
