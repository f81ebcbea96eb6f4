/*
 * Sends game-data read and write requests, for either an account or a FUSE user ID, through the
 * API and reports each outcome to the GameDataListener tagged with a request id. Both public
 * methods share one id counter and check the target the same way. They return the id at once while
 * the result arrives later through an ActionListener callback. A rejected request reports BAD_DATA
 * to the listener and returns -1 straight away.
 */
package com.peltabex.mediation.gameconfig;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.GameDataListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.login.Account;
import com.peltabex.mediation.login.AccountType;
import com.peltabex.mediation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDataManager {
    @NonNull private final GameDataListener mListener;
    @NonNull private final API mApi;
    /**
     * Next request id to hand out; starts at 0 and grows by one per accepted request, so ids from
     * getGameData and setGameData come from one sequence.
     */
    private int gameDataRequestId;

    public GameDataManager(@NonNull API api, @NonNull GameDataListener listener) {
        super();

        mApi = api;
        mListener = listener;
        gameDataRequestId = 0;
    }

    public int getGameData(@Nullable final Account account,
                           @Nullable final String userId, @Nullable String userIdType,
                           @Nullable ArrayList<String> keysToGet) {
        int requestId = -1;   //  Setting it to -1 to indicate a failure

        // Get the current game data for the account
        // Returns: a requestId used to tie interaction to response
        // eventually "returning" a gameDataError or gameDataReceived
        // depending on results of API call

        boolean isFUSEuserID = (userId != null) && (userId.length() > 0);
        // A non-empty userId alone is enough; otherwise the account must exist and have an id
        // other than "" or "0". Example: userId null and accountId "0" gives false, so BAD_DATA is
        // reported with -1.
        boolean isValidAccount = !(!isFUSEuserID && ((account == null) || (account.accountId.length() == 0) || (account.accountId.equals("0"))));

        if (isValidAccount) {
            requestId = gameDataRequestId;
            // The counter advances only for accepted requests, so rejected calls use up no id.
            ++gameDataRequestId;

            // Copied into a final local so the anonymous callback reports the same id the caller
            // received.
            final int currentRequestId = requestId;

            // When userId is used, account may be null, so its type is not read and FUSE_USER is
            // sent instead.
            AccountType userType = isFUSEuserID ? AccountType.FUSE_USER : account.accountType;
            String fuseID = isFUSEuserID ? userId : account.accountId;
            String fuseIDType = (userIdType != null) ? userIdType : "";
            // Keys are sent comma-joined; a null list sends an empty string.
            String keys = (keysToGet != null) ? StringUtil.join(keysToGet, ",") : "";

            mApi.getGameData(requestId, fuseID, userType.value(), isFUSEuserID, fuseIDType, keys,
                    new Action.ActionListener<GameDataManager>(this) {
                        @Override
                        public void onActionRequestCompleted(GameDataManager sender, Response response) {
                            // A completed call that carries no gameData is still reported as
                            // SERVER_ERROR.
                            if (response.gameData != null) {
                                // The reported account id is empty when the request went out by
                                // userId with no account.
                                String accountId = (account != null) ? account.accountId : "";

                                sender.mListener.gameDataReceived(accountId, response.gameData,
                                        currentRequestId);
                            } else {
                                // Did not get any game data back from server
                                sender.mListener.gameDataError(FuseError.SERVER_ERROR, currentRequestId);
                            }
                        }

                        @Override
                        public void onActionRequestFailed(GameDataManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.gameDataError(errorCode, currentRequestId);
                        }
                    });
        } else {
            // The listener hears of the failure before the method returns -1.
            mListener.gameDataError(FuseError.BAD_DATA, requestId);
        }

        return requestId;
    }

    public int setGameData(@Nullable final Account account,
                           @Nullable final String userId, @Nullable String userIdType,
                           @NonNull HashMap<String, String> gameData) {
        int requestId = -1;   //  Setting it to -1 to indicate a failure


        // Entries with a null or empty key or a null value are skipped rather than failing the
        // call; each kept entry becomes an object with "k", "v" and "b" fields.
        JSONArray jsonArray = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : gameData.entrySet()) {
                JSONObject item = new JSONObject();

                String key = entry.getKey();
                String value = entry.getValue();

                if (!StringUtil.isNullOrEmpty(key) && value != null) {
                    item.put("k", key);
                    item.put("v", value);
                    item.put("b", "0");

                    jsonArray.put(item);
                }
            }
        } catch (JSONException ex) {
            // Building the JSON fails before any id is handed out, so both the error and the
            // return value carry -1.
            mListener.gameDataError(FuseError.BAD_DATA, requestId);
            return requestId;
        }

        boolean isFUSEuserID = (userId != null) && (userId.length() > 0);
        boolean isValidAccount = !(!isFUSEuserID && ((account == null) || (account.accountId.length() == 0) || (account.accountId.equals("0"))));


        if (isValidAccount) {
            requestId = gameDataRequestId;
            gameDataRequestId++;

            final int currentRequestId = requestId;

            AccountType userType = isFUSEuserID ? AccountType.FUSE_USER : account.accountType;
            String fuseID = isFUSEuserID ? userId : account.accountId;
            String fuseIDType = (userIdType != null) ? userIdType : "";

            // Call on API to send data

            mApi.sendGameData(requestId, fuseID, userType.value(), isFUSEuserID, fuseIDType, jsonArray,
                    new Action.ActionListener<GameDataManager>(this) {
                        @Override
                        public void onActionRequestCompleted(GameDataManager sender, Response response) {
                            // Success is acknowledged only by request id; the response body is not
                            // examined.
                            sender.mListener.gameDataSetAcknowledged(currentRequestId);
                        }

                        @Override
                        public void onActionRequestFailed(GameDataManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.gameDataError(errorCode, currentRequestId);
                        }
                    });
        } else {
            mListener.gameDataError(FuseError.BAD_DATA, requestId);
        }

        return requestId;
    }
}
