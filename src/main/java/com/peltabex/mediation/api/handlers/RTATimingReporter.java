package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

/**
 * Response post processing that reports response timing and connection timing
 * for the actions of a request that are listed for RTA reporting.
 */
public class RTATimingReporter implements ResponseHandler {

    @NonNull private final API mApi;

    /**
     * Defaults used until a response supplies its own list; later responses replace it.
     */
    @NonNull ActionType[] mActionIds = new ActionType[]{
            ActionType.SESSION_START,
            ActionType.GET_AD
    };

    public RTATimingReporter(@NonNull API api) {
        mApi = api;
    }

    /**
     * Always reports handled so that onPostHandle runs for every response.
     */
    @Override
    public boolean handleResponse(@NonNull Response response) {
        // override the actions to report if the response lists them
        if (response.rtaActions != null) {
            mActionIds = response.rtaActions;
        }
        return true;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        if (response.requestActions != null) {
            for (Action action : response.requestActions) {
                // A type listed twice in mActionIds is reported twice for the same action.
                for (ActionType listMember : mActionIds) {
                    if (action.actionType == listMember) {

                        // Falls back to 0 when the server sent no timing.
                        float serverResponseTime = 0.0f;

                        if (response.serverResponseTime != null) {
                            serverResponseTime = response.serverResponseTime;
                        }

                        mApi.reportResponseTime(
                                        listMember.value(),                 // action code
                                        response.requestDuration,           // connection time
                                        serverResponseTime,                 // response time
                                        null                                // no completion time yet
                        );
                    }
                }
            }
        }
    }
}
