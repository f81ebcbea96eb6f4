package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.DefaultRetryPolicy;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.ParseError;
import com.mopub.volley.Request;
import com.mopub.volley.VolleyError;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the request that carries a batch of actions to the server, and brings its reply back
 * through the parser, the response handlers and each action's listener.
 */
public class RequestBuilder {
    private static final String TAG = "RequestBuilder";

    /** The server the endpoints point at until a setting or a DNS entry re-points them. */
    public enum Server {
        Production("api.peltabex.com"),
        Staging("staging-api.peltabex.com");

        final String host;

        Server(String host) {
            this.host = host;
        }
    }

    /** Adds the values that change while the game runs to each request. */
    public interface DynamicPropertiesProvider {
        JSONObject appendParams(JSONObject request) throws JSONException;
    }

    @NonNull private final String mAppID;
    private final String mGameVersion;
    @Nullable private final String mUserId;
    @Nullable private final String mMacAddress;
    private final String mDeviceId;
    private final boolean mTrackDevice;
    private final String mSdkVersionName;
    private final String mSdkBuild;
    private final String mPlatform;
    @Nullable private final String mUserAgent;
    @NonNull private final String mProtocol;
    @NonNull private final DynamicPropertiesProvider mDynamicPropertiesProvider;
    @NonNull private final ResponseParser mResponseParser;
    @NonNull private final ResponseHandlerCollection mResponseHandlerCollection;
    @NonNull private final Map<Endpoint, String> mEndpointUrls = new EnumMap<>(Endpoint.class);

    @Nullable private volatile String mSessionID;
    @Nullable private volatile String mAdvertisingId;
    private volatile boolean mLimitedAdTracking;

    public RequestBuilder(@NonNull String appID,
                          String gameVersion,
                          @Nullable String userId,
                          @Nullable String macAddress,
                          String deviceId,
                          boolean trackDevice,
                          String sdkVersionName,
                          String sdkBuild,
                          String platform,
                          @Nullable String userAgent,
                          @NonNull String protocol,
                          @NonNull Server server,
                          @NonNull DynamicPropertiesProvider dynamicPropertiesProvider,
                          @NonNull ResponseParser responseParser,
                          @NonNull ResponseHandlerCollection responseHandlerCollection) {
        mAppID = appID;
        mGameVersion = gameVersion;
        mUserId = userId;
        mMacAddress = macAddress;
        mDeviceId = deviceId;
        mTrackDevice = trackDevice;
        mSdkVersionName = sdkVersionName;
        mSdkBuild = sdkBuild;
        mPlatform = platform;
        mUserAgent = userAgent;
        mProtocol = protocol;
        mDynamicPropertiesProvider = dynamicPropertiesProvider;
        mResponseParser = responseParser;
        mResponseHandlerCollection = responseHandlerCollection;
        for (Endpoint endpoint : Endpoint.values()) {
            mEndpointUrls.put(endpoint, server.host);
        }
    }

    @Nullable
    public String getSessionID() {
        return mSessionID;
    }

    public void setSessionID(@Nullable String sessionID) {
        mSessionID = sessionID;
    }

    public void setAdvertisingId(@Nullable String advertisingId) {
        mAdvertisingId = advertisingId;
    }

    public void setLimitedAdTracking(boolean limitedAdTracking) {
        mLimitedAdTracking = limitedAdTracking;
    }

    /**
     * @param url host, and port when not the protocol's own, e.g. "127.0.0.1:8080"
     */
    public void setEndpointUrl(@NonNull Endpoint endpoint, @NonNull String url) {
        synchronized (mEndpointUrls) {
            mEndpointUrls.put(endpoint, url);
        }
    }

    @NonNull
    String getUrl(@NonNull Endpoint endpoint) {
        synchronized (mEndpointUrls) {
            return mProtocol + "://" + mEndpointUrls.get(endpoint) + "/";
        }
    }

    /**
     * The request body: the fixed fields, the session, the advertising id, the dynamic properties
     * and the actions.
     */
    @NonNull
    JSONObject createBody(@NonNull List<Action> actions) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_id", mAppID);
        body.put("game_ver", mGameVersion);
        body.put("user_id", mUserId);
        body.put("mac", mMacAddress);
        body.put("device_id", mDeviceId);
        body.put("track_device", mTrackDevice);
        body.put("sdk_ver", mSdkVersionName);
        body.put("sdk_build", mSdkBuild);
        body.put("platform", mPlatform);
        body.put("session_id", mSessionID);
        body.put("ad_id", mAdvertisingId);
        body.put("limit_ad_tracking", mLimitedAdTracking);
        mDynamicPropertiesProvider.appendParams(body);
        JSONArray array = new JSONArray();
        for (Action action : actions) {
            array.put(action.toJSON());
        }
        body.put("actions", array);
        return body;
    }

    @NonNull
    Request<Response> createRequest(@NonNull List<Action> actions) {
        String body = "";
        try {
            body = createBody(actions).toString();
        } catch (JSONException e) {
            FuseLog.e(TAG, "Could not build the request", e);
        }
        return new ActionRequest(getUrl(Endpoint.API), body, actions);
    }

    /**
     * One POST for a batch of actions. The reply is parsed and handled on Volley's network thread,
     * one reply at a time, and the listeners hear it on the main thread.
     */
    private class ActionRequest extends Request<Response> {
        @NonNull private final String mBody;
        @NonNull private final List<Action> mActions;

        ActionRequest(@NonNull String url, @NonNull String body, @NonNull List<Action> actions) {
            super(Method.POST, url, null);
            mBody = body;
            mActions = actions;
            setShouldCache(false);
            // A batch is sent once: a retry could make the server count its actions twice.
            setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            return mBody.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (mUserAgent != null) {
                headers.put("User-Agent", mUserAgent);
            }
            return headers;
        }

        @Override
        protected com.mopub.volley.Response<Response> parseNetworkResponse(NetworkResponse networkResponse) {
            String data = new String(networkResponse.data, StandardCharsets.UTF_8);
            synchronized (mResponseParser) {
                Response response;
                try {
                    response = mResponseParser.parseResponse(data);
                } catch (ResponseParser.ResponseParsingException e) {
                    FuseLog.e(TAG, "Could not parse the reply: " + e.data, e);
                    return com.mopub.volley.Response.error(new ParseError(e));
                }
                response.setRequestActions(mActions);
                response.setRequestDuration(networkResponse.networkTimeMs);
                mResponseHandlerCollection.handleResponse(response);
                return com.mopub.volley.Response.success(response, null);
            }
        }

        @Override
        protected void deliverResponse(Response response) {
            for (Action action : mActions) {
                if (action.listener != null) {
                    action.listener.completed(response);
                }
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            FuseLog.w(TAG, "Request failed: " + error);
            for (Action action : mActions) {
                if (action.listener != null) {
                    action.listener.failed(FuseError.SERVER_ERROR);
                }
            }
        }
    }
}
