/*
 * Holds one server reply as a value object. ResponseBuilder gathers the parts, and its
 * createResponse passes them all to the constructor in one call. Most fields are final and set
 * only there. friends, errors, friendActionErrors, requestDuration and requestActions stay
 * writable, and two setters fill the last two after construction. equals and hashCode use only a
 * subset of the fields, so replies that differ only in friends, errors, timings, autoload flags or
 * vastExpiryDays count as equal. Arrays, maps and lists are kept by reference, so whoever built
 * them shares them with this object.
 */
package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.login.Account;
import com.peltabex.mediation.login.FriendActionError;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Response {

    @Nullable public final String sessionID;
    @Nullable public final String welcomeMessage;
    @Nullable public final APIVersion latestVersion;
    /**
     * A primitive, so it is never null; ResponseBuilder passes -1 when setServerTime was never
     * called.
     */
    public final long serverTime;
    /**
     * ResponseBuilder always supplies an array here, which is empty when no message was added; the
     * same holds for adZones, adAdapterConfigs and adAdapterParameters.
     */
    @NonNull public final Message[] messages;
    @Nullable public final HashMap<String, String> gameConfig;
    public final Account userAccount;
    @NonNull public final AdZone[] adZones;
    @NonNull public final AdAdapterConfig[] adAdapterConfigs;
    @NonNull public final AdAdapterParameters[] adAdapterParameters;
    @Nullable public final HashMap<String, String> dnsEntries;
    /**
     * Keyed by action ID, with the allowed flag as the value; ResponseBuilder keeps only the last
     * flag given for each ID.
     */
    @Nullable public final HashMap<Integer, Boolean> actions;
    @Nullable public final HashMap<String, String> gameData;
    /**
     * Boxed so that null can mean the timeout was never given; ResponseBuilder only sets it from
     * an int.
     */
    public final Integer globalProviderTimeout;
    /**
     * Built by ResponseBuilder.setRTAActions from raw ints through ActionType.fromValue, in the
     * same order.
     */
    @Nullable public final ActionType[] rtaActions;
    @Nullable public final Boolean autoloadOnStart;
    @Nullable public final Boolean autoloadOnAdClose;
    @Nullable public final Integer vastExpiryDays;
    @Nullable public final VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable public final VastCacheConfig vastCacheConfig;
    @Nullable public final int[] vastPriorityList;
    /**
     * Null when no friend data was gathered; ResponseBuilder.setNoFriends yields an empty list
     * instead.
     */
    @Nullable public ArrayList<Player> friends;
    /**
     * At most one error per action type, because the builder puts them into a map keyed by type.
     */
    @Nullable public HashMap<ActionType, FuseError> errors;
    @Nullable public final Float serverResponseTime;
    @Nullable public final Integer autoFetchAdsDelay;
    /**
     * Not a constructor argument: it stays 0 until setRequestDuration runs.
     */
    public long requestDuration;
    /**
     * Stays null until setRequestActions runs.
     */
    @SuppressWarnings( { "CanBeFinal", "MismatchedQueryAndUpdateOfCollection" })
    public List<Action> requestActions;

    /**
     * Null rather than an empty array when the builder recorded no friend action errors.
     */
    public FriendActionError[] friendActionErrors;

    /**
     * Assigns each argument straight to the field of the same name, without checks or copies. The
     * nullability annotations document intent but enforce nothing here. Parameter order must match
     * the call in ResponseBuilder.createResponse, and several neighbours share a type, so a swap
     * still compiles.
     */
    public Response( @Nullable String sessionID, @Nullable String welcomeMessage, @Nullable APIVersion latestVersion, 
                     long serverTime, @NonNull Message[] messages, @Nullable HashMap<String, String> gameConfig,
                     Account userAccount, @NonNull AdZone[] adZones, @NonNull AdAdapterConfig[] adAdapterConfigs,
                     @NonNull AdAdapterParameters[] adAdapterParameters, @Nullable HashMap<String, String> dnsEntries,
                     @Nullable HashMap<Integer, Boolean> actions, @Nullable HashMap<String, String> gameData,
                     @Nullable Integer globalProviderTimeout, @Nullable ActionType[] rtaActions,
                     @Nullable ArrayList<Player> friends, 
                     @Nullable HashMap<ActionType, FuseError> errors,
                     FriendActionError[] friendActionErrors, 
                     @Nullable Float serverResponseTime, 
                     @Nullable Integer autoFetchAdsDelay,
                     @Nullable Boolean autoloadOnStart,
                     @Nullable Boolean autoloadOnAdClose,
                     @Nullable Integer vastExpiryDays,
                     @Nullable VerifiedPurchase.VerificationResponse purchaseVerification,
                     @Nullable VastCacheConfig vastCacheConfig,
                     @Nullable int[] vastPriorityList) {
        this.sessionID = sessionID;
        this.welcomeMessage = welcomeMessage;
        this.latestVersion = latestVersion;
        this.serverTime = serverTime;
        this.messages = messages;
        this.gameConfig = gameConfig;
        this.userAccount = userAccount;
        this.adZones = adZones;
        this.adAdapterConfigs = adAdapterConfigs;
        this.adAdapterParameters = adAdapterParameters;
        this.dnsEntries = dnsEntries;
        this.actions = actions;
        this.gameData = gameData;
        this.globalProviderTimeout = globalProviderTimeout;
        this.rtaActions = rtaActions;
        this.friends = friends;
        this.errors = errors;
        this.friendActionErrors = friendActionErrors;
        this.serverResponseTime = serverResponseTime;
        this.autoFetchAdsDelay = autoFetchAdsDelay;
        this.autoloadOnStart = autoloadOnStart;
        this.autoloadOnAdClose = autoloadOnAdClose;
        this.vastExpiryDays = vastExpiryDays;
        this.purchaseVerification = purchaseVerification;
        this.vastCacheConfig = vastCacheConfig;
        this.vastPriorityList = vastPriorityList;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Response.
        if (o == null || getClass() != o.getClass()) return false;

        Response response = (Response) o;

        if (serverTime != response.serverTime) return false;
        // Null-safe pattern used for each object field: two nulls match, a single null does not,
        // and otherwise the field's own equals decides.
        if (globalProviderTimeout != null ? !globalProviderTimeout
                .equals(response.globalProviderTimeout) : response.globalProviderTimeout != null)
            return false;
        if (sessionID != null ? !sessionID.equals(response.sessionID) : response.sessionID != null)
            return false;
        if (welcomeMessage != null ? !welcomeMessage.equals(response.welcomeMessage) :
                response.welcomeMessage != null)
            return false;
        if (latestVersion != null ? !latestVersion.equals(response.latestVersion) :
                response.latestVersion != null)
            return false;
        // Arrays.equals compares element by element, so two distinct arrays holding equal entries
        // match, and two null arrays match as well.
        if (!Arrays.equals(messages, response.messages)) return false;
        if (gameConfig != null ? !gameConfig.equals(response.gameConfig) : response.gameConfig != null)
            return false;
        if (userAccount != null ? !userAccount.equals(response.userAccount) : response.userAccount != null)
            return false;
        if (!Arrays.equals(adZones, response.adZones)) return false;
        if (!Arrays.equals(adAdapterConfigs, response.adAdapterConfigs)) return false;
        if (!Arrays.equals(adAdapterParameters, response.adAdapterParameters)) return false;
        if (dnsEntries != null ? !dnsEntries.equals(response.dnsEntries) : response.dnsEntries != null)
            return false;
        if (actions != null ? !actions.equals(response.actions) : response.actions != null)
            return false;
        if (gameData != null ? !gameData.equals(response.gameData) : response.gameData != null)
            return false;
        if (purchaseVerification != null ? 
                !purchaseVerification.equals(response.purchaseVerification) :
                response.purchaseVerification != null) {
            return false;
        }
        if (vastCacheConfig != null ?
                !vastCacheConfig.equals(response.vastCacheConfig) : response.vastCacheConfig != null) {
            return false;
        }
        if (!Arrays.equals(vastPriorityList, response.vastPriorityList)) {
            return false;
        }

        // The last check returns its result directly instead of through another if.
        return Arrays.equals(rtaActions, response.rtaActions);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, each through 31 * result + part, so equal replies
        // always hash equally. Example: with a null sessionID and welcomeMessage, result is 0 and
        // then 31 * 0 + 0 before latestVersion is added.
        int result = sessionID != null ? sessionID.hashCode() : 0;
        result = 31 * result + (welcomeMessage != null ? welcomeMessage.hashCode() : 0);
        result = 31 * result + (latestVersion != null ? latestVersion.hashCode() : 0);
        // Long's hash folds the high and low 32 bits together; for serverTime 1 it is 1, and for
        // -1 it is 0.
        result = 31 * result + Long.valueOf(serverTime).hashCode();
        result = 31 * result + Arrays.hashCode(messages);
        result = 31 * result + (gameConfig != null ? gameConfig.hashCode() : 0);
        result = 31 * result + (userAccount != null ? userAccount.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(adZones);
        result = 31 * result + Arrays.hashCode(adAdapterConfigs);
        result = 31 * result + Arrays.hashCode(adAdapterParameters);
        // intValue gives the same number as Integer.hashCode, which keeps this consistent with the
        // Integer.equals check in equals.
        result = 31 * result + (globalProviderTimeout != null ? globalProviderTimeout.intValue() : 0);
        result = 31 * result + (dnsEntries != null ? dnsEntries.hashCode() : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + (gameData != null ? gameData.hashCode() : 0);
        result = 31 * result + ((purchaseVerification != null) ? 
                purchaseVerification.hashCode() : 0);
        result = 31 * result + ((vastCacheConfig != null) ? vastCacheConfig.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(rtaActions);
        result = 31 * result + Arrays.hashCode(vastPriorityList);
        return result;
    }
    
    /**
     * Stores the caller's list itself; requestActions takes no part in equals, hashCode or
     * toString.
     */
    public void setRequestActions(@NonNull List<Action> requestActions) {
        this.requestActions = requestActions;
    }
    
    /**
     * requestDuration is likewise left out of equals, hashCode and toString.
     */
    public void setRequestDuration(long requestDuration) {
        this.requestDuration = requestDuration;
    }

    @Override
    public String toString() {
        // Prints array contents through Arrays.toString, so entries show rather than array
        // identity, and a null array prints as null. It leaves out friends, errors, the timings
        // and the autoload settings.
        return "Response{" +
                "sessionID='" + sessionID + '\'' +
                ", welcomeMessage='" + welcomeMessage + '\'' +
                ", latestVersion='" + latestVersion + '\'' +
                ", serverTime=" + serverTime +
                ", messages=" + Arrays.toString(messages) +
                ", gameConfig=" + gameConfig +
                ", userAccount=" + userAccount +
                ", adZones=" + Arrays.toString(adZones) +
                ", adAdapterConfigs=" + Arrays.toString(adAdapterConfigs) +
                ", adAdapterParameters=" + Arrays.toString(adAdapterParameters) +
                ", globalProviderTimeout=" + globalProviderTimeout +
                ", dnsEntries=" + dnsEntries +
                ", actions=" + actions +
                ", gameData=" + gameData +
                ", rtaActions=" + Arrays.toString(rtaActions) +
                ", purchaseVerification=" + purchaseVerification +
                ", vastCacheConfig=" + vastCacheConfig +
                ", vastPriorityList=" + Arrays.toString(vastPriorityList) +
                '}';
    }
}
