/*
 * Gathers the parts of a server reply through chained calls that each return this, then builds a
 * Response in createResponse. The list fields start empty, so the arrays Response marks non-null
 * are always present. The maps, friends and friendActionErrors are created on first use and stay
 * null otherwise. Rewards and offers are not passed on as such: createResponse attaches each one
 * to the ad zone with a matching id, so zones must be added before it runs. Nothing is cleared
 * after building, so a second createResponse reuses the same zone objects and attaches to them
 * again.
 */
package com.peltabex.mediation.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.Account;
import com.peltabex.mediation.login.FriendActionError;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseBuilder {
    private static final String TAG = "ResponseBuilder";

    private String sessionID = null;
    private String welcomeMessage = null;
    private APIVersion latestVersion = null;
    /**
     * -1 marks a server time that was never set; it reaches Response unchanged.
     */
    private long serverTime = -1;
    private ArrayList<Message> messages = new ArrayList<>();
    @Nullable private HashMap<String, String> gameConfig = null;
    private Account userAccount = null;
    private ArrayList<AdZone> adZones = new ArrayList<>();
    private ArrayList<AdAdapterConfig> adAdapterConfigs = new ArrayList<>();
    private ArrayList<AdAdapterParameters> adAdapterParameters = new ArrayList<>();
    /**
     * offers and rewards never reach Response directly; createResponse merges them into the
     * matching AdZone objects.
     */
    private ArrayList<Offer> offers = new ArrayList<>();
    private ArrayList<Reward> rewards = new ArrayList<>();
    @Nullable private ArrayList<Player> friends = null;
    @SuppressLint("UseSparseArrays")
    @Nullable private HashMap<Integer, Boolean> actions;
    @Nullable private HashMap<ActionType, FuseError> errors = null;
    /**
     * Package-private and null until the first addFriendActionError; createResponse turns it into
     * an array.
     */
    @Nullable ArrayList<FriendActionError> friendActionErrors = null;
    @Nullable private HashMap<String, String> dnsEntries;
    @Nullable private Integer autoFetchAdDelay = null;
    /**
     * Null unless setServerResponseTime is called, because the boxed Float has no default value.
     */
    private Float serverResponseTime;
    @SuppressWarnings({"CanBeFinal"})
    @Nullable private HashMap<String, String> gameData = null;
    @Nullable private Integer globalProviderTimeout = null;
    /**
     * Public, so callers may assign it directly as well as through setRTAActions.
     */
    @Nullable public ActionType[] rtaActions;
    @Nullable private Boolean autoloadOnStart;
    @Nullable private Boolean autoloadOnAdClose;
    @Nullable private Integer vastExpiryDays;
    @Nullable public VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable VastCacheConfig vastCacheConfig;
    private int[] vastPriorityList;

    public ResponseBuilder() {
        super();
    }

    /**
     * Keeps only one account: a later call replaces the earlier one.
     */
    public ResponseBuilder addAccount(@NonNull Account account) {
        userAccount = account;
        return this;
    }

    @SuppressLint("UseSparseArrays")
    public ResponseBuilder addAction(int actionID, boolean actionAllowed) {
        if (actions == null) {
            actions = new HashMap<>();
        }
        actions.put(actionID, actionAllowed);
        return this;
    }

    /**
     * Appended in call order, and that order is kept in the array that Response receives.
     */
    public ResponseBuilder addAdAdapterConfigs(@NonNull AdAdapterConfig config) {
        adAdapterConfigs.add(config);
        return this;
    }

    public ResponseBuilder addAdAdapterParameters(@NonNull AdAdapterParameters parameters) {
        adAdapterParameters.add(parameters);
        return this;
    }

    public ResponseBuilder addAdZones(@NonNull AdZone zone) {
        adZones.add(zone);
        return this;
    }

    /**
     * A repeated key replaces the earlier value, as in any HashMap.
     */
    public ResponseBuilder addDNSEntry(@NonNull String key, @NonNull String value) {
        if (dnsEntries == null) {
            dnsEntries = new HashMap<>();
        }
        dnsEntries.put(key, value);
        return this;
    }

    /**
     * Only the last error given for each action type is kept.
     */
    public ResponseBuilder addError(@NonNull ActionType type, @NonNull FuseError error) {
        if (errors == null) {
            errors = new HashMap<>();
        }
        errors.put(type, error);
        return this;
    }
    
    public ResponseBuilder addFriend(@NonNull Player player) {
        if (friends == null) {
            friends = new ArrayList<>();
        }
        friends.add(player);
        return this;
    }

    /**
     * Wraps the three values in one FriendActionError and appends it in call order.
     */
    public ResponseBuilder addFriendActionError(@NonNull String friendID,
                                                @NonNull String actionId,
                                                @NonNull FuseError error) {
        if (friendActionErrors == null) {
            friendActionErrors = new ArrayList<>();
        }
        friendActionErrors.add(new FriendActionError(friendID, actionId, error));
        return this;
    }

    public ResponseBuilder addMessage(@NonNull Message message) {
        messages.add(message);
        return this;
    }

    public ResponseBuilder addOffer(@NonNull Offer offer) {
        offers.add(offer);
        return this;
    }

    public ResponseBuilder addReward(@NonNull Reward reward) {
        rewards.add(reward);
        return this;
    }

    public Response createResponse() {
        // Join up all the rewards with zones and then all the offers with zones
        for (Reward r : rewards) {
            // Each reward scans the zones in list order and attaches to the first zone whose id
            // equals its zoneId. A later reward for the same zone overwrites rewardedObject.
            // Example: zones 3 and 7 with a reward for zone 7 give the second zone that reward; a
            // reward for zone 9 is only logged.
            boolean foundZone = false;
            for (AdZone zone : adZones) {
                if ( zone.id == r.zoneId ) {
                    foundZone = true;
                    zone.rewardedObject = r;
                    break;
                }
            }
            // An unmatched reward is logged and otherwise dropped; it reaches Response in no other
            // way.
            if ( !foundZone ) FuseLog.e(TAG, "Couldn't find zone to apply reward to: " + r);
        }

        for (Offer o : offers) {
            // Offers follow the same first-match scan over the zones, keyed by adZoneID.
            boolean foundZone = false;
            for (AdZone zone : adZones) {
                if ( zone.id == o.adZoneID ) {
                    foundZone = true;
                    // An offer of type 51 fills IAPOfferObject and any other type fills
                    // virtualGoodsOfferObject, so one zone can hold one of each. A later offer of
                    // the same kind overwrites the earlier one.
                    if ( o.type == 51 ) {
                        zone.IAPOfferObject = o;
                    } else {
                        zone.virtualGoodsOfferObject = o;
                    }
                    break;
                }
            }
            // An unmatched offer is logged and dropped.
            if ( !foundZone ) FuseLog.e(TAG, "Couldn't find zone to apply reward to");
        }

        // toArray with a presized array gives a new array that is empty when nothing was added,
        // never null.
        AdZone[] zones = adZones.toArray(new AdZone[adZones.size()]);
        Message[] messagesArray = messages.toArray(new Message[messages.size()]);
        AdAdapterConfig[] configs = adAdapterConfigs.toArray(new AdAdapterConfig[adAdapterConfigs.size()]);
        AdAdapterParameters[] parameters = adAdapterParameters.toArray(new AdAdapterParameters[adAdapterParameters.size()]);
        // Stays null, not an empty array, when no friend action error was added.
        FriendActionError[] friendActionErrorArray = null;
        if (friendActionErrors != null) {
            friendActionErrorArray = friendActionErrors.toArray(new FriendActionError[friendActionErrors.size()]);
        }
        
        // Arguments are positional and must follow the Response constructor's order.
        // autoloadOnStart and autoloadOnAdClose share a type, as do several Integer values, so a
        // misplaced one compiles without error.
        return new Response(
                sessionID,
                welcomeMessage,
                latestVersion,
                serverTime,
                messagesArray,
                gameConfig,
                userAccount,
                zones,
                configs,
                parameters,
                dnsEntries,
                actions, 
                gameData,
                globalProviderTimeout,
                rtaActions,
                friends,
                errors,
                friendActionErrorArray,
                serverResponseTime,
                autoFetchAdDelay,
                autoloadOnStart,
                autoloadOnAdClose,
                vastExpiryDays,
                purchaseVerification,
                vastCacheConfig,
                vastPriorityList);
        
    }

    /**
     * Accepts null, which clears a delay set earlier.
     */
    public ResponseBuilder setAutoFetchAdDelay(@Nullable Integer delay) {
        autoFetchAdDelay = delay;
        return this;
    }

    /**
     * The primitive is autoboxed, so after this call the Response field is non-null.
     */
    public ResponseBuilder setAutoloadOnAdClose(boolean autoloadOnAdClose) {
        this.autoloadOnAdClose = autoloadOnAdClose;
        return this;
    }

    /**
     * Takes a boxed Boolean, so unlike setAutoloadOnAdClose it can reset the value to null.
     */
    public ResponseBuilder setAutoloadOnStart(Boolean autoload) {
        autoloadOnStart = autoload;
        return this;
    }

    /**
     * Stores the caller's map by reference; later changes to it show in the built Response.
     */
    public ResponseBuilder setGameConfig(@NonNull HashMap<String, String> gameConfig) {
        this.gameConfig = gameConfig;
        return this;
    }

    public ResponseBuilder setGameData(@NonNull HashMap<String, String> gameData) {
        this.gameData = gameData;
        return this;
    }

    /**
     * The int is autoboxed, so this setter cannot reset the timeout to null.
     */
    public ResponseBuilder setGlobalProviderTimeout(int timeout) {
        globalProviderTimeout = timeout;
        return this;
    }

    /**
     * Wraps the string in a new APIVersion each call, replacing any earlier version.
     */
    public ResponseBuilder setLatestVersion(@NonNull String version) {
        latestVersion = new APIVersion(version);
        return this;
    }
    
    /**
     * Leaves friends as an empty, non-null list, dropping players added earlier, so the Response
     * carries an empty list rather than null.
     */
    public ResponseBuilder setNoFriends() {
        if (friends == null) {
            friends = new ArrayList<>();
        } else {
            friends.clear();
        }
        return this;
    }

    public ResponseBuilder setPurchaseVerification(VerifiedPurchase.VerificationResponse purchaseVerification) {
        this.purchaseVerification = purchaseVerification;
        return this;
    }

    /**
     * Converts each int through ActionType.fromValue into an array of the same length and order,
     * replacing any earlier array. Example: [2, 4] gives a two-element array; an empty input gives
     * an empty array, not null.
     */
    public ResponseBuilder setRTAActions(@NonNull int[] actions) {
        ActionType[] typeActions = new ActionType[actions.length];
        for(int i = 0; i < actions.length; i++) {
            typeActions[i] = ActionType.fromValue(actions[i]);
        }
        rtaActions = typeActions;
        return this;
    }

    /**
     * Autoboxed into the Float field, so once this is called the value is non-null.
     */
    public ResponseBuilder setServerResponseTime(float serverResponseTime) {
        this.serverResponseTime = serverResponseTime;
        return this;
    }

    public ResponseBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    @NonNull
    public ResponseBuilder setSessionID(@NonNull String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    public ResponseBuilder setVastCacheConfig(@NonNull VastCacheConfig vastCacheConfig) {
        this.vastCacheConfig = vastCacheConfig;
        return this;
    }

    /**
     * Autoboxed; Response sees null for vastExpiryDays only if this was never called.
     */
    public ResponseBuilder setVastExpiryDays(int vastExpiryDays) {
        this.vastExpiryDays = vastExpiryDays;
        return this;
    }

    /**
     * Stored by reference, so later changes to the caller's array also change the Response and its
     * equals and hash results.
     */
    public ResponseBuilder setVastPriorityList(int[] vastPriorityList) {
        this.vastPriorityList = vastPriorityList;
        return this;
    }

    public ResponseBuilder setWelcomeMessage(@NonNull String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
        return this;
    }
}
