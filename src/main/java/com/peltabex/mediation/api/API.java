package com.peltabex.mediation.api;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.RequestQueue;
import com.peltabex.mediation.api.Action.ActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method here builds one Action from a set of named parameters and hands it to
 * postAction. No method waits for a reply; any result reaches the caller only through the optional
 * ActionListener. Several methods share one ActionType and differ only in the keys they send. The
 * server tells these calls apart by key name, so key spelling is part of the wire format and must
 * not change casually.
 */
public class API extends APIBase {

    /**
     * This constructor takes every collaborator explicitly and passes them all to APIBase
     * unchanged. It adds no state of its own.
     */
    public API(@NonNull final Context context
            , @NonNull final RequestQueue requestQueue
            , @NonNull final RequestBuilder requestBuilder
            , @NonNull final Handler actionMessageHandler
            , @NonNull final ActionBlocker actionBlocker
    ) {
        super(context
                , requestQueue
                , requestBuilder
                , actionMessageHandler
                , actionBlocker
        );
    }

    /**
     * This shorter form takes only the context and request builder. It delegates to the matching
     * APIBase constructor, which sets up the remaining collaborators.
     */
    public API(@NonNull final Context context
            , @NonNull final RequestBuilder requestBuilder
    ) {
        super(context
                , requestBuilder
        );
    }

    //region Explicit

    /** Call when responding to a friend request.
    * @param accountId
    * @param type
    * @param fuseId
    * @param callback
    */
    public void acceptFriend(@NonNull final String accountId,
                              final int type,
                              @NonNull final String fuseId,
                              @Nullable final ActionListener callback
    ) {
        // The friend calls acceptFriend, addFriend, migrateFriends, rejectFriend and removeFriend
        // all send the same three keys. They differ only in ActionType, so a key rename here
        // should be mirrored in all five.
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);

        // The callback may be null. It is passed through as is, and this class never checks it.
        final Action action = new Action(ActionType.ACCEPT_FRIEND, params, callback);

        postAction(action);
    }

    /** Log if an ad was clicked
    * @param adNetwork identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds of ad played up to current location, sent in seconds.
    * @param assetId optional int ID of the asset that was played in the ad.
    * @param campaignId optional int ID of the campaign the ad was associated with.
    * @param timestamp long UNIX timestamp in milliseconds.
    * @param callback
    */
    public void adClicked(final int adNetwork,
                           final int zoneId,
                           final long seconds,
                           @Nullable final Integer assetId,
                           @Nullable final Integer campaignId,
                           final long timestamp,
                           @Nullable final ActionListener callback
    ) {
        // Keys are added in a fixed order. Optional IDs are added only when non-null, so a missing
        // ID is left out of the parameters rather than sent as an explicit null.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The cast applies to seconds before the division, so this is float division. For example,
        // 1500 ms becomes 1.5, not 1. Without the cast, long division would drop the fraction. A
        // float holds whole numbers exactly only up to 16,777,216, which is about 4.6 hours in ms,
        // so larger values lose precision.
        params.put("seconds", (float)seconds/1000);
        // A null assetId means "not used". The key is then left out entirely, and no placeholder
        // is put in its place.
        if (assetId != null) {
            params.put("asset_id", assetId);
        }
        if (campaignId != null) {
            params.put("campaign_id", campaignId);
        }
        // The timestamp is sent in the unit the caller supplied and is not converted, unlike
        // seconds above.
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_AD_CLICK, params, callback);

        postAction(action);
    }

    /** Call when a user closed an ad
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds of the ad played, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void adClosed(final int adNetwork,
                          final int zoneId,
                          final long seconds,
                          final long timestamp,
                          @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The value is converted from milliseconds to fractional seconds with float division. For
        // example, 30250 ms becomes 30.25.
        params.put("seconds", (float)seconds/1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_AD_CLOSE, params, callback);

        postAction(action);
    }

    /** Call when view an ad such as a video completed.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds of the ad played, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void adCompleted(final int adNetwork,
                             final int zoneId,
                             final long seconds,
                             final long timestamp,
                             @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The same ms-to-seconds float conversion as adClosed. A value of 0 sends 0.0.
        params.put("seconds", (float)seconds/1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_AD_COMPLETE, params, callback);

        postAction(action);
    }

    /** Call when view an ad fails to display
    * @param adNetwork Ad network the ad came from.
    * @param zoneId ID of the ad zone.
    * @param waterfallPosition Current ad waterfall index.
    * @param waterfall Current ad waterfall.
    * @param tAction Time since action.
    * @param tSession Time since session.
    * @param error Integer code for the error.
    * @param timestamp Timestamp.
    * @param callback Callback.
    */
    public void adDisplayFailed(final int adNetwork,
                                 final int zoneId,
                                 final int waterfallPosition,
                                 @NonNull final String waterfall,
                                 final long tAction,
                                 final long tSession,
                                 final int error,
                                 final long timestamp,
                                 @Nullable final ActionListener callback
    ) {
        // This sends the same waterfall keys as adDisplayed, plus error. Both t_action and
        // t_session go out as raw longs with no unit conversion.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        params.put("waterfall_position", waterfallPosition);
        // The waterfall string is sent as given. It is marked @NonNull, and this method does not
        // check it for null.
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);
        params.put("error", error);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_AD_VIEW_FAILED, params, callback);

        postAction(action);

    }

    /** Call when an ad view is displayed
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param offerId optional int ID of the offer that was given in the ad. Pass null if not used.
    * @param assetId optional int ID of the asset that was played in the ad. Pass null if not used.
    * @param campaignId optional int ID of the campaign the ad was associated with. Pass null if not used.
    * @param waterfallPosition Current ad waterfall index.
    * @param waterfall Current ad waterfall.
    * @param tAction Time since action.
    * @param tSession Time since session.
    * @param timestamp Timestamp.
    * @param callback Callback.
    */
    public void adDisplayed(final int adNetwork,
                              final int zoneId,
                              @Nullable final Integer offerId,
                              @Nullable final Integer assetId,
                              @Nullable final Integer campaignId,
                              final int waterfallPosition,
                              @NonNull final String waterfall,
                              final long tAction,
                              final long tSession,
                              final long timestamp,
                              @Nullable final ActionListener callback
    ) {
        // The three optional IDs are each included only when non-null. The required waterfall
        // fields follow unconditionally.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        if (offerId != null) {
            params.put("offer_id", offerId);
        }
        if (assetId != null) {
            params.put("asset_id", assetId);
        }
        if (campaignId != null) {
            params.put("campaign_id", campaignId);
        }
        params.put("waterfall_position", waterfallPosition);
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_AD_VIEW, params, callback);

        postAction(action);

    }

    /** Call when user skips ad
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds of the ad played, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void adSkipped(final int adNetwork,
                           final int zoneId,
                           final long seconds,
                           final long timestamp,
                           @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // This is the same ms-to-seconds float conversion as the other ad callbacks, but it is
        // sent under NETWORK_VIDEO_SKIP.
        params.put("seconds", (float)seconds/1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.NETWORK_VIDEO_SKIP, params, callback);

        postAction(action);
    }

    /** Call when an ad network fails to get an ad
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param waterfallPosition int position of the ad network in the waterfall.
    * @param waterfall string of the full waterfall.
    * @param tAction time since an action was made by the user in the game.
    * @param tSession time since the start of session.
    * @param error int code for the error.
    * @param callback Callback.
    */
    public void adapterLoadFail(final int adNetwork,
                                 final int zoneId,
                                 final int waterfallPosition,
                                 @NonNull final String waterfall,
                                 final long tAction,
                                 final long tSession,
                                 final int error,
                                 @Nullable final ActionListener callback
    ) {
        // Unlike adDisplayFailed, this carries no timestamp key.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        params.put("waterfall_position", waterfallPosition);
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);
        params.put("error", error);

        final Action action = new Action(ActionType.NETWORK_PROVIDER_FAILED, params, callback);

        postAction(action);

    }

    /** Call when an ad network has been notified to load
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds, sent in seconds.
    * @param callback Callback.
    */
    public void adapterLoadRequested(final int adNetwork,
                                      final int zoneId,
                                      final long seconds,
                                      @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The only time value here is converted from ms to seconds. For example, 250 ms becomes
        // 0.25.
        params.put("seconds", (float)seconds/1000);

        final Action action = new Action(ActionType.NETWORK_AD_REQUEST, params, callback);

        postAction(action);
    }

    /** Call when an ad network has loaded an ad
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param waterfallPosition int position of the ad network in the waterfall.
    * @param waterfall string of the full waterfall.
    * @param tAction time since an action was made by the user in the game.
    * @param tSession time since the start of session.
    * @param callback Callback.
    */
    public void adapterLoadSuccess(final int adNetwork,
                                    final int zoneId,
                                    final int waterfallPosition,
                                    @NonNull final String waterfall,
                                    final long tAction,
                                    final long tSession,
                                    @Nullable final ActionListener callback
    ) {
        // The success form of adapterLoadFail. It sends the same keys minus error, and also has no
        // timestamp.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        params.put("waterfall_position", waterfallPosition);
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);

        final Action action = new Action(ActionType.NETWORK_PROVIDER_LOADED, params, callback);

        postAction(action);

    }

    /** Call when a network was notified to show/cache an ad before its load was complete.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param seconds long milliseconds, sent in seconds.
    * @param callback Callback.
    */
    public void adapterNotReadyToLoad(final int adNetwork,
                                       final int zoneId,
                                       final long seconds,
                                       @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The value is sent as float seconds, the same way as adapterLoadRequested.
        params.put("seconds", (float)seconds/1000);

        final Action action = new Action(ActionType.NETWORK_NOT_READY, params, callback);

        postAction(action);
    }

    /** Send a friend request from the user to a another user
    * @param accountId
    * @param type
    * @param fuseId
    * @param callback
    */
    public void addFriend(@NonNull final String accountId,
                           final int type,
                           @NonNull final String fuseId,
                           @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);

        final Action action = new Action(ActionType.ADD_FRIEND, params, callback);

        postAction(action);

    }

    /** Register a fail event during the checkad action.
    * @param zoneId ID of the ad zone.
    * @param waterfall Current ad waterfall.
    * @param tAction Time since action.
    * @param tSession Time since session.
    * @param error Integer code for the error.
    * @param callback Callback.
    */
    public void checkAdFail(final int zoneId,
                             @NonNull final String waterfall,
                             final long tAction,
                             final long tSession,
                             final int error,
                             @Nullable final ActionListener callback
    ) {
        // No ad_network key is sent here; the check is reported per zone and waterfall only.
        Action.Params params = new Action.Params();
        params.put("zone_id", zoneId);
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);
        params.put("error", error);

        final Action action = new Action(ActionType.NETWORK_CHECKAD_FAIL, params, callback);

        postAction(action);

    }

    /** Register a success event during the checkad action.
    * @param zoneId ID of the ad zone.
    * @param waterfall Current ad waterfall.
    * @param tAction Time since action.
    * @param tSession Time since session.
    * @param callback Callback.
    */
    public void checkAdSuccess(final int zoneId,
                                @NonNull final String waterfall,
                                final long tAction,
                                final long tSession,
                                @Nullable final ActionListener callback
    ) {
        // The success counterpart of checkAdFail. It sends the same keys without error.
        Action.Params params = new Action.Params();
        params.put("zone_id", zoneId);
        params.put("waterfall", waterfall);
        params.put("t_action", tAction);
        params.put("t_session", tSession);

        final Action action = new Action(ActionType.NETWORK_CHECKAD_SUCCESS, params, callback);

        postAction(action);

    }

    /** Call when an ad from an ad network has expired
    * @param adNetworkId the provider's unique identifier
    * @param serveId the serve id of the ad content
    * @param expirationTimestamp the expiration timestamp
    * @param ttlS the time to live in seconds
    * @param callback callback
    */
    public void contentExpired(final int adNetworkId,
                                @NonNull final String serveId,
                                final long expirationTimestamp,
                                final int ttlS,
                                @Nullable final ActionListener callback
    ) {
        // The adNetworkId argument is sent under the shared "ad_network" key. ttlS is already in
        // seconds and is sent without conversion, unlike the ms-based "seconds" fields elsewhere.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetworkId);
        params.put("serve_id", serveId);
        params.put("expiration_timestamp", expirationTimestamp);
        params.put("ttl_s", ttlS);

        final Action action = new Action(ActionType.CONTENT_EXPIRED, params, callback);

        postAction(action);

    }

    /** End the current session
    * @param callback Callback.
    */
    public void endSession(@Nullable final ActionListener callback) {

        // An empty parameter set is still posted; the ActionType alone carries the meaning.
        Action.Params params = new Action.Params();

        final Action action = new Action(ActionType.SESSION_END, params, callback);

        postAction(action);

    }

    /** Request ads for a zone.
    * @param zoneName Name of the zone
    * @param need Need
    * @param orientation Orientation
    * @param timezone Timezone
    * @param timezoneOffset Timezone Offset
    * @param height Height
    * @param width Width
    * @param top Top of the visible window
    * @param bottom Bottom of the visible window
    * @param scale Scale
    * @param wifi Is Wifi?
    * @param callback Callback.
    */
    public void getAds(@NonNull final String zoneName,
                        @NonNull final String need,
                        final int orientation,
                        @NonNull final String timezone,
                        @NonNull final String timezoneOffset,
                        final int height,
                        final int width,
                        final int top,
                        final int bottom,
                        final double scale,
                        final boolean wifi,
                        @Nullable final ActionListener callback
    ) {
        // The short keys (o, tz, tzo, h, w, t, b) are the same ones used by requestAdBodies and
        // startSession. Keep them consistent across all three.
        Action.Params params = new Action.Params();
        params.put("zone_name", zoneName);
        params.put("need", need);
        params.put("o", orientation);
        params.put("tz", timezone);
        params.put("tzo", timezoneOffset);
        params.put("h", height);
        params.put("w", width);
        params.put("t", top);
        params.put("b", bottom);
        // Scale is sent as a double, so no float narrowing happens here.
        params.put("scale", scale);
        params.put("wifi", wifi);

        final Action action = new Action(ActionType.GET_AD, params, callback);

        postAction(action);

    }

    /** Get game data from fuse
    * @param reqId
    * @param accountId
    * @param type
    * @param friend
    * @param fuseObjectKey
    * @param fuseObjectKeys
    * @param callback
    */
    public void getGameData(final int reqId,
                             @NonNull final String accountId,
                             final int type,
                             final boolean friend,
                             @NonNull final String fuseObjectKey,
                             @NonNull final String fuseObjectKeys,
                             @Nullable final ActionListener callback
    ) {
        // The key "reqID" uses different casing from the other snake_case keys and must be sent
        // exactly as spelled. sendGameData uses the same key.
        Action.Params params = new Action.Params();
        params.put("reqID", reqId);
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("friend", friend);
        params.put("fuse_object_key", fuseObjectKey);
        // Both the single key and the multiple-keys string are required and sent as plain strings.
        // Neither is split or parsed here.
        params.put("fuse_object_keys", fuseObjectKeys);

        final Action action = new Action(ActionType.GET_GAME_DATA, params, callback);

        postAction(action);

    }

    /** Get the latest friends list
    * @param accountId
    * @param type
    * @param callback
    */
    public void getUpdatedFriendsList(@NonNull final String accountId,
                                       final int type,
                                       @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);

        final Action action = new Action(ActionType.GET_FRIENDS_LIST, params, callback);

        postAction(action);

    }

    /** Migrates friends to the current account.
    * @param accountId account id
    * @param type the type of account id you are sending
    * @param fuseId fuse id
    * @param callback Callback.
    */
    public void migrateFriends(@NonNull final String accountId,
                                final int type,
                                @NonNull final String fuseId,
                                @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);

        final Action action = new Action(ActionType.MIGRATE_FRIENDS, params, callback);

        postAction(action);

    }

    /** Log if an ad offer was accepted.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param adZoneId int ID of the ad zone.
    * @param offerId int ID of the offer that was given in the ad.
    * @param contentId optional int ID of the content the ad was associated with. Pass null if not used.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void offerAccepted(final int adNetwork,
                               final int adZoneId,
                               final int offerId,
                               @Nullable final Integer contentId,
                               final long impressionTimeInMS,
                               final long timestamp,
                               @Nullable final ActionListener callback
    ) {
        // This uses "ad_zone_id" rather than the "zone_id" used by the ad and reward calls.
        // offerRejected and offerViewed share this key.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("ad_zone_id", adZoneId);
        params.put("offer_id", offerId);
        if (contentId != null) {
            params.put("content_id", contentId);
        }
        // The impression time is converted from ms to float seconds. For example, 2500 ms becomes
        // 2.5.
        params.put("seconds", (float)impressionTimeInMS / 1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.OFFER_CLICK, params, callback);

        postAction(action);
    }

    /** Log if an ad offer was rejected.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param adZoneId int ID of the ad zone.
    * @param offerId int ID of the offer that was given in the ad.
    * @param contentId optional int ID of the content the ad was associated with. Pass null if not used.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void offerRejected(final int adNetwork,
                               final int adZoneId,
                               final int offerId,
                               @Nullable final Integer contentId,
                               final long impressionTimeInMS,
                               final long timestamp,
                               @Nullable final ActionListener callback
    ) {


        // Identical keys to offerAccepted; only the ActionType (OFFER_CANCEL) differs.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("ad_zone_id", adZoneId);
        params.put("offer_id", offerId);
        if (contentId != null) {
            params.put("content_id", contentId);
        }
        params.put("seconds", (float)impressionTimeInMS / 1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.OFFER_CANCEL, params, callback);

        postAction(action);

    }

    /** Log if an ad offer was viewed.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param adZoneId int ID of the ad zone.
    * @param offerId int ID of the offer that was given in the ad.
    * @param contentId optional int ID of the content the ad was associated with. Pass null if not used.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void offerViewed(final int adNetwork,
                             final int adZoneId,
                             final int offerId,
                             @Nullable final Integer contentId,
                             final long impressionTimeInMS,
                             final long timestamp,
                             @Nullable final ActionListener callback
    ) {

        // Identical keys to offerAccepted; only the ActionType (OFFER_VIEW) differs.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("ad_zone_id", adZoneId);
        params.put("offer_id", offerId);
        if (contentId != null) {
            params.put("content_id", contentId);
        }
        params.put("seconds", (float)impressionTimeInMS / 1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.OFFER_VIEW, params, callback);

        postAction(action);
    }

    /** Register a dev defined custom event that occurs within the game.
    * @param eventId ID of the event.
    * @param eventVal event value.
    * @param callback Callback.
    */
    public void registerCustomEvent(final int eventId,
                                     final int eventVal,
                                     @Nullable final ActionListener callback
    ) {
        // The int overload. It shares its key and ActionType with the String overload below, so
        // the value type is the only thing that distinguishes them.
        Action.Params params = new Action.Params();
        params.put("event_id", eventId);
        params.put("event_val", eventVal);

        final Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, params, callback);

        postAction(action);

    }

    /** Register a dev defined custom event that occurs within the game.
    * @param eventId ID of the event.
    * @param eventVal event value.
    * @param callback Callback.
    */
    public void registerCustomEvent(final int eventId,
                                     @NonNull final String eventVal,
                                     @Nullable final ActionListener callback
    ) {
        // The String overload of registerCustomEvent. It sends the same "event_id" and "event_val"
        // keys as the int form.
        Action.Params params = new Action.Params();
        params.put("event_id", eventId);
        params.put("event_val", eventVal);

        final Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, params, callback);

        postAction(action);

    }

    /** Register an event identified by a single string
    * @param event string describing the event.
    * @param callback Callback.
    */
    public void registerEvent(@NonNull final String event,
                               @Nullable final ActionListener callback
    ) {
        // All three registerEvent overloads post ANALYTICS. This one sends only "event", while the
        // others use e1 to e3.
        Action.Params params = new Action.Params();
        params.put("event", event);

        final Action action = new Action(ActionType.ANALYTICS, params, callback);

        postAction(action);

    }

    /** Register an event composed of four strings and a value string
    * @param firstEvent
    * @param secondEvent
    * @param thirdEvent
    * @param fourthEvent
    * @param value
    * @param callback
    */
    public void registerEvent(@NonNull final String firstEvent,
                               @NonNull final String secondEvent,
                               @NonNull final String thirdEvent,
                               @NonNull final String fourthEvent,
                               @NonNull final String value,
                               @Nullable final ActionListener callback
    ) {
        // The fifth argument goes under "v" rather than "e5". The five-string form is four path
        // parts plus a value.
        Action.Params params = new Action.Params();
        params.put("e1", firstEvent);
        params.put("e2", secondEvent);
        params.put("e3", thirdEvent);
        params.put("e4", fourthEvent);
        params.put("v", value);

        final Action action = new Action(ActionType.ANALYTICS, params, callback);

        postAction(action);

    }

    /** Event namespace tree, up to three strings, optional JSON object with additional information.
    * @param firstEvent
    * @param secondEvent
    * @param thirdEvent
    * @param dictionary dictionary
    * @param callback Callback.
    */
    public void registerEvent(@NonNull final String firstEvent,
                               @NonNull final String secondEvent,
                               @NonNull final String thirdEvent,
                               @Nullable final JSONObject dictionary,
                               @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("e1", firstEvent);
        params.put("e2", secondEvent);
        params.put("e3", thirdEvent);
        // A null dictionary leaves the key out entirely. A non-null JSONObject is put in as an
        // object and is not turned into a string here.
        if (dictionary != null) {
            params.put("dictionary", dictionary);
        }

        final Action action = new Action(ActionType.ANALYTICS, params, callback);

        postAction(action);

    }

    /** Register an in app purchase
    * @param contentId content id
    * @param orderId order id
    * @param developerPayload dev payload
    * @param purchaseState purchase state
    * @param purchaseTime purchase time
    * @param purchaseToken purchase token
    * @param price price
    * @param currency currency
    * @param purchasedOnPlay purchased on play
    * @param callback Callback.
    */
    public void registerInAppPurchase(@NonNull final String contentId,
                                       @NonNull final String orderId,
                                       @NonNull final String developerPayload,
                                       @NonNull final String purchaseState,
                                       final long purchaseTime,
                                       @NonNull final String purchaseToken,
                                       final float price,
                                       @NonNull final String currency,
                                       final int purchasedOnPlay,
                                       @Nullable final ActionListener callback
    ) {
        // Price is a float and purchaseTime a long. Both are passed through without conversion or
        // rounding.
        Action.Params params = new Action.Params();
        params.put("content_id", contentId);
        params.put("order_id", orderId);
        params.put("developer_payload", developerPayload);
        params.put("purchase_state", purchaseState);
        params.put("purchase_time", purchaseTime);
        params.put("purchase_token", purchaseToken);
        params.put("price", price);
        params.put("currency", currency);
        params.put("purchased_on_play", purchasedOnPlay);

        final Action action = new Action(ActionType.INAPP_PURCHASE, params, callback);

        postAction(action);

    }

    /** Notifies the server of a login id.
    * @param accountId account id
    * @param type the type of account id you are sending
    * @param accountAlias account alias
    * @param gender gender of the user
    * @param accessToken access token
    * @param callback Callback.
    */
    public void registerLoginID(@NonNull final String accountId,
                                 final int type,
                                 @NonNull final String accountAlias,
                                 final int gender,
                                 @NonNull final String accessToken,
                                 @Nullable final ActionListener callback
    ) {
        // The gender sent here uses the same "gender" key as registerUserGender, but goes out
        // under REGISTER_ID.
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("account_alias", accountAlias);
        params.put("gender", gender);
        params.put("access_token", accessToken);

        final Action action = new Action(ActionType.REGISTER_ID, params, callback);

        postAction(action);

    }

    /** Register parental consent
    * @param consent
    * @param callback Callback.
    */
    public void registerParentalConsent(final boolean consent,
                                         @Nullable final ActionListener callback
    ) {
        // A boolean is sent directly. Both true and false are always included.
        Action.Params params = new Action.Params();
        params.put("consent", consent);

        final Action action = new Action(ActionType.REGISTER_PARENTAL_CONSENT, params, callback);

        postAction(action);

    }

    /** Register a token received when the user registers to receive push notifications.
    * @param token token
    * @param callback Callback.
    */
    public void registerPushNotificationToken(@NonNull final String token,
                                               @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("token", token);

        final Action action = new Action(ActionType.TOKEN_RECEIVED, params, callback);

        postAction(action);

    }

    /** Method sends a resource that was purchased or accrued
    * @param type type of the resource
    * @param value the value of the resource
    * @param callback Callback.
    */
    public void registerResource(final int type,
                                  final int value,
                                  @Nullable final ActionListener callback
    ) {
        // The resource type goes under the generic "type" key, which the account-based calls also
        // use with a different meaning.
        Action.Params params = new Action.Params();
        params.put("type", type);
        params.put("value", value);

        final Action action = new Action(ActionType.REGISTER_RESOURCE, params, callback);

        postAction(action);

    }

    /** Register the age of the user
    * @param age int age of user
    * @param callback Callback.
    */
    public void registerUserAge(final int age,
                                 @Nullable final ActionListener callback
    ) {
        // This shares ActionType AGE_UPDATE with registerUserBirthday. The server distinguishes
        // the two only by whether "age" or "birthdate" is present.
        Action.Params params = new Action.Params();
        params.put("age", age);

        final Action action = new Action(ActionType.AGE_UPDATE, params, callback);

        postAction(action);
    }

    /** Register birthday of the user
    * @param birthdate string of users birthday
    * @param callback Callback.
    */
    public void registerUserBirthday(@NonNull final String birthdate,
                                      @Nullable final ActionListener callback
    ) {
        // The birthdate string is sent as given, with no format checking, under the same
        // AGE_UPDATE type as registerUserAge.
        Action.Params params = new Action.Params();
        params.put("birthdate", birthdate);

        final Action action = new Action(ActionType.AGE_UPDATE, params, callback);

        postAction(action);
    }

    /** Method to inform the server of the users gender
    * @param gender gender of the user
    * @param callback Callback.
    */
    public void registerUserGender(final int gender,
                                    @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("gender", gender);

        final Action action = new Action(ActionType.GENDER_UPDATE, params, callback);

        postAction(action);
    }

    /** Register if the user has opted out of tracking
    * @param optOut Has user opted out
    * @param callback Callback.
    */
    public void registerUserOptOut(final boolean optOut,
                                    @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        // This is always sent, whether optOut is true or false.
        params.put("opt_out", optOut);

        final Action action = new Action(ActionType.USER_OPT_OUT, params, callback);

        postAction(action);
    }

    /** Register a vast deletion
    * @param serveId Vast serve id
    * @param currentCacheSize Current vast cache size
    * @param currentCacheLimit Current vast cache limit
    * @param fileSize Current vast file size
    * @param timestamp Current vast cached timestamp
    * @param downloadTimestamp Current vast download timestamp
    * @param lastUpdatedTimestamp Current vast updated timestamp
    * @param videoDisplayed Was vast video displayed
    * @param reason reason for the deletion
    * @param callback Callback.
    */
    public void registerVastDelete(@NonNull final String serveId,
                                    final float currentCacheSize,
                                    final float currentCacheLimit,
                                    final float fileSize,
                                    final long timestamp,
                                    final long downloadTimestamp,
                                    final long lastUpdatedTimestamp,
                                    final boolean videoDisplayed,
                                    final int reason,
                                    @Nullable final ActionListener callback
    ) {
        // The cache sizes and file size are floats, and the three timestamps are longs. All are
        // sent as given with no unit conversion.
        Action.Params params = new Action.Params();
        params.put("serve_id", serveId);
        params.put("current_cache_size", currentCacheSize);
        params.put("current_cache_limit", currentCacheLimit);
        params.put("file_size", fileSize);
        params.put("timestamp", timestamp);
        params.put("download_timestamp", downloadTimestamp);
        params.put("last_updated_timestamp", lastUpdatedTimestamp);
        params.put("video_displayed", videoDisplayed);
        params.put("reason", reason);

        final Action action = new Action(ActionType.VAST_DELETE, params, callback);

        postAction(action);
    }

    /** Register a vast status
    * @param adNetwork Ad network identifier representing the ad network the ad came from
    * @param downloadTimestamp Current vast download timestamp
    * @param downloadDuration Current vast download duration
    * @param fileSize Current vast file size
    * @param error Error code
    * @param httpStatusCode HTTP response code
    * @param videoHostName Video host name from the ServeURL
    * @param videoPath Video path from the ServeURL
    * @param campaignId Campaign Id
    * @param serveId Vast Serve Id
    * @param callback Callback.
    */
    public void registerVastStatus(final int adNetwork,
                                    @NonNull final String downloadTimestamp,
                                    final long downloadDuration,
                                    final float fileSize,
                                    final int error,
                                    final int httpStatusCode,
                                    @NonNull final String videoHostName,
                                    @NonNull final String videoPath,
                                    @NonNull final String campaignId,
                                    @NonNull final String serveId,
                                    @Nullable final ActionListener callback
    ) {
        // downloadTimestamp is a String here, unlike the long download_timestamp in
        // registerVastDelete. campaignId is also a String here, while the ad calls send it as an
        // Integer.
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("download_timestamp", downloadTimestamp);
        params.put("download_duration", downloadDuration);
        params.put("file_size", fileSize);
        params.put("error", error);
        params.put("http_status_code", httpStatusCode);
        params.put("video_host_name", videoHostName);
        params.put("video_path", videoPath);
        params.put("campaign_id", campaignId);
        params.put("serve_id", serveId);

        final Action action = new Action(ActionType.VAST_STATUS, params, callback);

        postAction(action);
    }

    /** Register a purchase of a virtual good
    * @param vgId virtual good id
    * @param amount amount of good
    * @param currencyId currency Id
    * @param callback Callback.
    */
    public void registerVirtualGoodsPurchase(final int vgId,
                                              final int amount,
                                              final int currencyId,
                                              @Nullable final ActionListener callback
    ) {
        // All three values are ints and are always sent. There are no optional fields.
        Action.Params params = new Action.Params();
        params.put("vg_id", vgId);
        params.put("amount", amount);
        params.put("currency_id", currencyId);

        final Action action = new Action(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE, params, callback);

        postAction(action);

    }

    /** Reject a friend request
    * @param accountId
    * @param type
    * @param fuseId
    * @param callback
    */
    public void rejectFriend(@NonNull final String accountId,
                              final int type,
                              @NonNull final String fuseId,
                              @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);

        final Action action = new Action(ActionType.REJECT_FRIEND, params, callback);

        postAction(action);

    }

    /** Method to remove a friend
    * @param accountId
    * @param type
    * @param fuseId
    * @param callback
    */
    public void removeFriend(@NonNull final String accountId,
                              final int type,
                              @NonNull final String fuseId,
                              @Nullable final ActionListener callback
    ) {
        // create params
        Action.Params params = new Action.Params();
        // Same three keys as acceptFriend and the other friend calls. Only the ActionType differs.
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);

        final Action action = new Action(ActionType.REMOVE_FRIEND, params, callback);

        postAction(action);

    }

    /** Crash data gets sent to the server
    * @param name name of crash
    * @param info crash info
    * @param stack stack trace
    * @param timestamp timestamp
    * @param logs logs
    * @param callback Callback.
    */
    public void reportCrashInformation(@NonNull final String name,
                                        @NonNull final String info,
                                        @NonNull final String stack,
                                        final int timestamp,
                                        @NonNull final String logs,
                                        @Nullable final ActionListener callback
    ) {
        // Name and info go under "crash_name" and "crash_info" rather than their parameter names.
        // The timestamp here is an int, not a long.
        Action.Params params = new Action.Params();
        params.put("crash_name", name);
        params.put("crash_info", info);
        params.put("stack", stack);
        params.put("timestamp", timestamp);
        params.put("logs", logs);

        final Action action = new Action(ActionType.GAME_CRASH, params, callback);

        postAction(action);

    }

    /** Report a notification was clicked
    * @param messageId id of message
    * @param callback Callback.
    */
    public void reportFuseNotificationClicked(final int messageId,
                                               @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("message_id", messageId);

        final Action action = new Action(ActionType.NOTIFICATION_CLICK, params, callback);

        postAction(action);

    }

    /** Report a notification was viewed
    * @param messageId id of message
    * @param shownOnPlay shown on play
    * @param callback Callback.
    */
    public void reportFuseNotificationViewed(final int messageId,
                                              final int shownOnPlay,
                                              @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("message_id", messageId);
        // shownOnPlay is an int flag, not a boolean, and is sent as an int.
        params.put("shown_on_play", shownOnPlay);

        final Action action = new Action(ActionType.NOTIFICATION_VIEW, params, callback);

        postAction(action);

    }

    /** Notifies the server that a push notification was clicked
    * @param notificationId
    * @param token
    * @param callback Callback.
    */
    public void reportPushNotificationClicked(@NonNull final String notificationId,
                                               @NonNull final String token,
                                               @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        // Despite the method name, this posts PUSH_NOTIFICATION_VIEW.
        params.put("notification_id", notificationId);
        params.put("token", token);

        final Action action = new Action(ActionType.PUSH_NOTIFICATION_VIEW, params, callback);

        postAction(action);

    }

    /** Sends response time information to the server.
    * @param actionType value of the action type timed
    * @param requestDuration time the request took, in milliseconds
    * @param serverResponseTime time the server reported it took
    * @param callback Callback.
    */
    public void reportResponseTime(final int actionType,
                                    final long requestDuration,
                                    final float serverResponseTime,
                                    @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("a", actionType);
        params.put("t", requestDuration);
        params.put("st", serverResponseTime);

        final Action action = new Action(ActionType.REGISTER_RESPONSE_TIME, params, callback);

        postAction(action);

    }

    /** Method for requesting the ad body
    * @param orientation
    * @param timezone
    * @param timezoneOffset
    * @param height
    * @param width
    * @param top
    * @param bottom
    * @param wifi
    * @param callback Callback.
    */
    public void requestAdBodies(final int orientation,
                                 @NonNull final String timezone,
                                 @NonNull final String timezoneOffset,
                                 final int height,
                                 final int width,
                                 final int top,
                                 final int bottom,
                                 final boolean wifi,
                                 @Nullable final ActionListener callback
    ) {
        // The same short display keys as getAds, without zone_name, need and scale.
        Action.Params params = new Action.Params();
        params.put("o", orientation);
        params.put("tz", timezone);
        params.put("tzo", timezoneOffset);
        params.put("h", height);
        params.put("w", width);
        params.put("t", top);
        params.put("b", bottom);
        params.put("wifi", wifi);

        final Action action = new Action(ActionType.REQUEST_AD_BODY, params, callback);

        postAction(action);

    }

    /** Resume the current session.
    * @param wifi device is connected though Wifi.
    * @param latitude Device Location: Latitude.
    * @param longitude Device Location: Longitude.
    * @param horizontalAccuracy Location horizontal accuracy.
    * @param need Need.
    * @param callback Callback.
    */
    public void resumeSession(final boolean wifi,
                               final double latitude,
                               final double longitude,
                               final float horizontalAccuracy,
                               @NonNull final String need,
                               @Nullable final ActionListener callback
    ) {
        // Latitude and longitude are primitive doubles here, so they are always sent. startSession
        // instead omits them when null.
        Action.Params params = new Action.Params();
        params.put("wifi", wifi);
        params.put("lat", latitude);
        params.put("lon", longitude);
        params.put("ha", horizontalAccuracy);
        params.put("need", need);

        final Action action = new Action(ActionType.RESUME_SESSION, params, callback);

        postAction(action);

    }

    /** Log if an reward offer was accepted.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void rewardAccepted(final int adNetwork,
                                final int zoneId,
                                final long impressionTimeInMS,
                                final long timestamp,
                                @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // The impression time is converted from ms to float seconds, the same way as the offer
        // calls.
        params.put("seconds", (float)impressionTimeInMS / 1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REWARDED_OFFER_ACCEPTED, params, callback);

        postAction(action);
    }

    /** Log if an reward offer was declined.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void rewardDeclined(final int adNetwork,
                                final int zoneId,
                                final long impressionTimeInMS,
                                final long timestamp,
                                @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        // Same keys and conversion as rewardAccepted. Only the ActionType differs.
        params.put("seconds", (float)impressionTimeInMS / 1000);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REWARDED_OFFER_DECLINED, params, callback);

        postAction(action);
    }

    /** Log if an reward was earned.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param zoneId int ID of the ad zone.
    * @param impressionTimeInMS long time in milliseconds of the time to impression, sent in seconds.
    * @param account optional string of the account currency was earned on.
    * @param itemId int ID of the reward item
    * @param amount int amount of items given.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void rewardEarned(final int adNetwork,
                              final int zoneId,
                              final long impressionTimeInMS,
                              @Nullable final String account,
                              final int itemId,
                              final int amount,
                              final long timestamp,
                              @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("ad_network", adNetwork);
        params.put("zone_id", zoneId);
        params.put("seconds", (float)impressionTimeInMS / 1000);
        // A null account is left out. A non-null one is sent under "account_id", not "account".
        if (account != null) {
            params.put("account_id", account);
        }
        params.put("item_id", itemId);
        params.put("amount", amount);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REWARDED_VIDEO_COMPLETED, params, callback);

        postAction(action);
    }

    /** Posts game data to fuse
    * @param reqId
    * @param accountId
    * @param type
    * @param friend
    * @param fuseObjectKey
    * @param dataPayload
    * @param callback Callback.
    */
    public void sendGameData(final int reqId,
                              @NonNull final String accountId,
                              final int type,
                              final boolean friend,
                              @NonNull final String fuseObjectKey,
                              final JSONArray dataPayload,
                              @Nullable final ActionListener callback
    ) {
        Action.Params params = new Action.Params();
        params.put("reqID", reqId);
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("friend", friend);
        params.put("fuse_object_key", fuseObjectKey);
        // dataPayload is not annotated and is put in as given, even if null.
        params.put("data_payload", dataPayload);

        final Action action = new Action(ActionType.SET_GAME_DATA, params, callback);

        postAction(action);

    }

    /** Method for sending a push notification to all friends
    * @param accountId
    * @param type
    * @param message
    * @param callback
    */
    public void sendPushNotificationToAllFriends(@NonNull final String accountId,
                                                  final int type,
                                                  @NonNull final String message,
                                                  @Nullable final ActionListener callback
    ) {
        // The message is sent as plain text under "message". Any length or content limits are not
        // enforced here.
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("message", message);

        final Action action = new Action(ActionType.SEND_PUSH_LIST, params, callback);

        postAction(action);

    }

    /** Send a push notification to a specific friend.
    * @param accountId account id of sender.
    * @param type integer complementing the accountId.
    * @param fuseId fuse id of the reciever.
    * @param message message to send to the reciever.
    * @param callback Callback.
    */
    public void sendPushNotificationToFriend(@NonNull final String accountId,
                                              final int type,
                                              @NonNull final String fuseId,
                                              @NonNull final String message,
                                              @Nullable final ActionListener callback
    ) {
        // Like sendPushNotificationToAllFriends, plus the receiver's fuseId.
        Action.Params params = new Action.Params();
        params.put("account_id", accountId);
        params.put("type", type);
        params.put("fuse_id", fuseId);
        params.put("message", message);

        final Action action = new Action(ActionType.SEND_PUSH_USER, params, callback);

        postAction(action);

    }

    /** Method to start a new session
    * @param bundle bundle
    * @param callback Callback.
    */
    public void startSession(@Nullable final String name,
                              @Nullable final String model,
                              @Nullable final String sysver,
                              @Nullable final String machine,
                              @Nullable final String country,
                              @Nullable final String language,
                              final int orientation,
                              @Nullable final String timezone,
                              @Nullable final String timezoneOffset,
                              final int height,
                              final int width,
                              final int top,
                              final int bottom,
                              final boolean wifi,
                              final boolean jailbroken,
                              final boolean emulated,
                              @Nullable final Double latitude,
                              @Nullable final Double longitude,
                              @Nullable final Double horizontalAccuracy,
                              final double scale,
                              final boolean optOut,
                              @Nullable final String carrier,
                              @NonNull final String bundle,
                              @NonNull final String androidId, @Nullable final ActionListener callback

                              ) {

        // Most descriptive fields are optional and are included only when non-null. Orientation,
        // screen size, flags, scale, opt_out, bundle and android_id are always sent.
        Action.Params params = new Action.Params();
        if (name != null) {
             params.put("name", name);
        }
        
        // This if and the ones below have no braces, so each guards only the single put that
        // follows it. Any extra line added under one would run unconditionally.
        if(model != null)
        params.put("model", model);

        if(sysver != null)
        params.put("sysver", sysver);

        if(machine != null)
        params.put("machine", machine);

        if(country != null)
        params.put("country", country);

        if(language != null)
        params.put("language", language);

        params.put("o", orientation);

        // The timezone and its offset are checked separately. One can be sent without the other.
        if(timezone != null)
        params.put("tz", timezone);
        if(timezoneOffset != null)
        params.put("tzo", timezoneOffset);
        params.put("h", height);
        params.put("w", width);
        params.put("t", top);
        params.put("b", bottom);
        params.put("wifi", wifi);
        params.put("jb", jailbroken);
        params.put("e", emulated);
    
        // The boxed Doubles allow location to be absent. Each coordinate is checked on its own, so
        // a partial location can be sent.
        if (latitude!= null) {
            params.put("lat", latitude);
        }
        if (longitude!= null) {
            params.put("lon", longitude);
        }
        if (horizontalAccuracy!= null) {
            params.put("ha", horizontalAccuracy);
        }
        params.put("scale", scale);
        params.put("opt_out", optOut);
        if (carrier != null) {
            params.put("carrier", carrier);
        }
        // bundle and android_id are @NonNull and are always put in without a null check.
        params.put("bundle", bundle);
        params.put("android_id", androidId);

        final Action action = new Action(ActionType.SESSION_START, params, callback);

        postAction(action);

    }

    /** Suspend the current session
    * @param callback Callback.
    */
    public void suspendSession(@Nullable final ActionListener callback
    ) {
        // An empty parameter set is posted; the SUSPEND_SESSION type carries the meaning.
        Action.Params params = new Action.Params();

        final Action action = new Action(ActionType.SUSPEND_SESSION, params, callback);

        postAction(action);
    }

    /** Fetch the server's UTC time
    * @param callback Callback.
    */
    public void updateServerUTCTime(@Nullable final ActionListener callback
    ) {

        // This posts an empty request. The server time comes back only through the callback.
        Action.Params params = new Action.Params();

        final Action action = new Action(ActionType.FETCH_SERVER_UTC_TIME, params, callback);

        postAction(action);
    }

    /** Log if an error occured to the vast video.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param errorCode error identifier
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void vastError(final int adNetwork,
                           final int errorCode,
                           final long timestamp,
                           @Nullable final ActionListener callback
    ) {
        // The VAST calls send the network under "provider" rather than "ad_network".
        Action.Params params = new Action.Params();
        params.put("provider", adNetwork);
        params.put("error", errorCode);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REGISTER_VAST_ERROR, params, callback);

        postAction(action);

    }

    /** Log the progress of a vast video.
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param milestone int identifier of the milestone
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void vastProgress(final int adNetwork,
                              final int milestone,
                              final long timestamp,
                              @Nullable final ActionListener callback
    ) {

        Action.Params params = new Action.Params();
        // The milestone goes under "progress", with the same "provider" key as vastError.
        params.put("provider", adNetwork);
        params.put("progress", milestone);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REGISTER_VAST_PROGRESS, params, callback);

        postAction(action);
    }

    /** Log if a vast video was replayed
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void vastReplay(final int adNetwork,
                            final long timestamp,
                            @Nullable final ActionListener callback
                            ) {

        Action.Params params = new Action.Params();
        // Only the provider and the timestamp are sent.
        params.put("provider", adNetwork);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REGISTER_VAST_REPLAY, params, callback);

        postAction(action);
    }

    /** Log if a vast video was skipped
    * @param adNetwork int identifier representing the ad network the ad came from.
    * @param timestamp long timestamp in UNIX milliseconds.
    * @param callback Callback.
    */
    public void vastSkip(final int adNetwork,
                          final long timestamp,
                          @Nullable final ActionListener callback) {

        Action.Params params = new Action.Params();
        // Same keys as vastReplay. Only the ActionType differs.
        params.put("provider", adNetwork);
        params.put("timestamp", timestamp);

        final Action action = new Action(ActionType.REGISTER_VAST_SKIP, params, callback);

        postAction(action);
    }

    //endregion

}
