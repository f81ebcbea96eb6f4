/*
 * Immutable settings for one ad adapter. createFromValues reads every setting from a string map
 * through HashMapCaster, and getNetworkParams turns a subset back into strings on top of the
 * provider ids. equals and hashCode both use every field except sdkVersion, baseUrl,
 * vastCacheTimeout and initDelay, so the two stay consistent, and toString leaves out the same
 * four.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

public class AdAdapterConfig {

    /**
     * Read from the "id" key by createFromValues, and the first term of hashCode.
     */
    public final int id;
    public final String baseUrl;
    @NonNull
    public final String className;
    public final boolean isEnabled;
    public final boolean isFuseAd;
    public final boolean isLoggingEnabled;
    public final boolean isServerToServer;
    public final boolean isVast;
    public final boolean isVideo;
    public final boolean isRewarded;
    public final boolean shouldPreload;
    /**
     * Read from "rotate" and sent on as "rotateMode".
     */
    public final int rotateMode;
    /**
     * Read as a long from "cb_ms" and sent on as "closeButtonDelay".
     */
    public final long closeButtonDelay;
    public final boolean returnToInterstitial;
    public final int rewardTimer;
    public final int backgroundColor;
    /**
     * Kept as the raw string from "max_size", never parsed here, and sent on unchanged as
     * "maxFileSize".
     */
    @Nullable
    public final String maxVastFileSize;
    public final boolean shouldValidateSchema;
    /**
     * The minimum comes from "min_ver" and the maximum from "max_ver" through the caster.
     */
    @Nullable
    public final APIVersion minimumAdapterVersion;
    @Nullable
    public final APIVersion maximumAdapterVersion;
    /**
     * After the constructor this list is never null, because a null argument is replaced by an
     * empty list; the same holds for the list and map below.
     */
    @Nullable
    public final ArrayList<APIVersion> blacklistedAdapterVersions;
    @Nullable
    public final ArrayList<APIVersion> blacklistedProviderVersions;
    /**
     * Copied into the start of every map from getNetworkParams.
     */
    @Nullable
    public final HashMap<String, String> providerIds;
    public final int timeout;
    public final int mediaType;
    public final int showAdTimeout;
    public final int initDelay;
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;
    public final int vastCacheTimeout;
    /**
     * Set by createFromValues to a fixed constant rather than read from the map; it is excluded
     * from equals and hashCode.
     */
    @NonNull
    public final APIVersion sdkVersion;

    /**
     * Stores every argument as given. Only the two version lists and the provider id map get
     * defaults, and the collections passed in are kept, not copied, so later changes by the caller
     * show through.
     */
    public AdAdapterConfig(int id, @NonNull String className, boolean isEnabled, boolean isFuseAd, boolean isLoggingEnabled, boolean isServerToServer, boolean isVast, boolean isVideo, boolean isRewarded, boolean shouldPreload, int rotateMode, long closeButtonDelay, boolean returnToInterstitial, int rewardTimer, int backgroundColor, @Nullable String maxVastFileSize, boolean shouldValidateSchema, @Nullable APIVersion minimumAdapterVersion, @Nullable APIVersion maximumAdapterVersion, @Nullable ArrayList<APIVersion> blacklistedAdapterVersions, @Nullable ArrayList<APIVersion> blacklistedProviderVersions, @Nullable HashMap<String, String> providerIds, int timeout, int mediaType, int showAdTimeout, int preloadAdTimeout, int otherLoadingTimeout, @NonNull APIVersion sdkVersion, String baseUrl, int vastCacheTimeout, int initDelay) {
        this.id = id;
        this.className = className;
        this.isEnabled = isEnabled;
        this.isFuseAd = isFuseAd;
        this.isLoggingEnabled = isLoggingEnabled;
        this.isServerToServer = isServerToServer;
        this.isVast = isVast;
        this.isVideo = isVideo;
        this.isRewarded = isRewarded;
        this.shouldPreload = shouldPreload;
        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;
        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;
        this.maxVastFileSize = maxVastFileSize;
        this.shouldValidateSchema = shouldValidateSchema;
        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;
        // Lists start empty with capacity 0, so an absent list compares equal to a supplied empty
        // one.
        this.blacklistedAdapterVersions = blacklistedAdapterVersions == null ? new ArrayList<APIVersion>(0) : blacklistedAdapterVersions;
        this.blacklistedProviderVersions = blacklistedProviderVersions == null ? new ArrayList<APIVersion>(0) : blacklistedProviderVersions;
        this.providerIds = providerIds == null ? new HashMap<String, String>(0) : providerIds;
        this.timeout = timeout;
        this.mediaType = mediaType;
        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastCacheTimeout = vastCacheTimeout;
        this.initDelay = initDelay;
    }

    /**
     * Each field comes from one key of values, for example "enabled" for isEnabled and "pl" for
     * shouldPreload. providerIds is passed straight through, and no key of values feeds it.
     */
    public static AdAdapterConfig createFromValues(@NonNull HashMap<String, String> values, @Nullable HashMap<String, String> providerIds) {
        HashMapCaster hashMapCaster = new HashMapCaster(values);
        int id = hashMapCaster.getInt("id");
        // The class name is dereferenced by equals and hashCode, so the map must supply it.
        String className = hashMapCaster.get("class");
        boolean isEnabled = hashMapCaster.getBool("enabled");
        boolean isFuseAd = hashMapCaster.getBool("fusead");
        boolean isLoggingEnabled = hashMapCaster.getBool("log");
        boolean isServerToServer = hashMapCaster.getBool("s2s");
        boolean isVast = hashMapCaster.getBool("vast");
        boolean isVideo = hashMapCaster.getBool("video");
        boolean isRewarded = hashMapCaster.getBool("rewarded");
        boolean shouldPreload = hashMapCaster.getBool("pl");
        int rotateMode = hashMapCaster.getInt("rotate");
        long closeButtonDelay = hashMapCaster.getLong("cb_ms");
        boolean returnToInterstitial = hashMapCaster.getBool("rti");
        int rewardTimer = hashMapCaster.getInt("reward_timer");
        int backgroundColor = hashMapCaster.getInt("bgc");
        String maxVastFileSize = hashMapCaster.get("max_size");
        boolean shouldValidateSchema = hashMapCaster.getBool("validate_xml");
        APIVersion minimumAdapterVersion = hashMapCaster.getAPIVersion("min_ver");
        APIVersion maximumAdapterVersion = hashMapCaster.getAPIVersion("max_ver");
        // "abl" fills the adapter blacklist and "pbl" the provider blacklist.
        ArrayList<APIVersion> blacklistedAdapterVersions = hashMapCaster.getAPIVersions("abl");
        ArrayList<APIVersion> blacklistedProviderVersions = hashMapCaster.getAPIVersions("pbl");
        int timeout = hashMapCaster.getInt("timeout");
        int mediaType = hashMapCaster.getInt("ad_type");
        int showAdTimeout = hashMapCaster.getInt("showad_to");
        // "showad_to" fills showAdTimeout, "checkad_to" preloadAdTimeout and "default_to"
        // otherLoadingTimeout.
        int preloadAdTimeout = hashMapCaster.getInt("checkad_to");
        int otherLoadingTimeout = hashMapCaster.getInt("default_to");
        String baseUrl = hashMapCaster.get("baseurl");
        int vastCacheTimeout = hashMapCaster.getInt("vast_cache_to");
        // The only lookup given an explicit fallback, -1.
        int initDelay = hashMapCaster.getInt("init_delay", -1);
        // The arguments must follow the constructor's order exactly, since many neighbouring
        // parameters share a type and a swap would still compile.
        return new AdAdapterConfig(id, className, isEnabled, isFuseAd, isLoggingEnabled, isServerToServer, isVast, isVideo, isRewarded, shouldPreload, rotateMode, closeButtonDelay, returnToInterstitial, rewardTimer, backgroundColor, maxVastFileSize, shouldValidateSchema, minimumAdapterVersion, maximumAdapterVersion, blacklistedAdapterVersions, blacklistedProviderVersions, providerIds, timeout, mediaType, showAdTimeout, preloadAdTimeout, otherLoadingTimeout, new APIVersion("2.8.0"), baseUrl, vastCacheTimeout, initDelay);
    }

    /**
     * Two configs that differ only in sdkVersion, baseUrl, vastCacheTimeout or initDelay compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to a plain
        // AdAdapterConfig.
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterConfig that = (AdAdapterConfig) o;

        if (id != that.id) return false;
        if (isEnabled != that.isEnabled) return false;
        if (isFuseAd != that.isFuseAd) return false;
        if (isLoggingEnabled != that.isLoggingEnabled) return false;
        if (isServerToServer != that.isServerToServer) return false;
        if (isVast != that.isVast) return false;
        if (isVideo != that.isVideo) return false;
        if (isRewarded != that.isRewarded) return false;
        if (shouldPreload != that.shouldPreload) return false;
        if (rotateMode != that.rotateMode) return false;
        if (closeButtonDelay != that.closeButtonDelay) return false;
        if (returnToInterstitial != that.returnToInterstitial) return false;
        if (rewardTimer != that.rewardTimer) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (shouldValidateSchema != that.shouldValidateSchema) return false;
        if (timeout != that.timeout) return false;
        if (mediaType != that.mediaType) return false;
        if (showAdTimeout != that.showAdTimeout) return false;
        if (preloadAdTimeout != that.preloadAdTimeout) return false;
        if (otherLoadingTimeout != that.otherLoadingTimeout) return false;
        // No null check here; className must be non-null.
        if (!className.equals(that.className)) return false;
        if (maxVastFileSize != null ? !maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize != null)
            return false;
        if (minimumAdapterVersion != null ? !minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion != null)
            return false;
        if (maximumAdapterVersion != null ? !maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion != null)
            return false;
        // List equality is element by element in order, so the same versions in a different order
        // are unequal.
        if (blacklistedAdapterVersions != null ? !blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions != null)
            return false;
        if (blacklistedProviderVersions != null ? !blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions != null)
            return false;
        return providerIds != null ? providerIds.equals(that.providerIds) : that.providerIds == null;

    }

    /**
     * Starts from a copy of providerIds, so the config's own map is never changed. The fixed keys
     * are written afterwards and replace any provider id stored under the same name, such as
     * "timeout".
     */
    public HashMap<String, String> getNetworkParams() {
        HashMap<String, String> params;
        if (providerIds != null) {
            params = new HashMap<String, String>(providerIds);
        }
        else {
            params = new HashMap<>();
        }

        // Booleans become the strings "true" or "false".
        params.put("isVideo", isVideo ? "true" : "false");
        params.put("isRewarded", isRewarded ? "true" : "false");
        params.put("shouldPreload", shouldPreload ? "true" : "false");
        params.put("rewardTimer", Integer.toString(rewardTimer));
        params.put("backgroundColor", Integer.toString(backgroundColor));
        params.put("rotateMode", Integer.toString(rotateMode));
        params.put("timeout", Integer.toString(timeout));
        params.put("fuse_sdk_version", sdkVersion.toString());
        params.put("closeButtonDelay", Long.toString(closeButtonDelay));
        params.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");
        // maxVastFileSize and baseUrl may be null; HashMap accepts null values, so these keys are
        // then present with a null value.
        params.put("maxFileSize", maxVastFileSize);
        params.put("baseUrl", baseUrl);
        params.put("vast_cache_to", Integer.toString(vastCacheTimeout));

        return params;

    }

    /**
     * Follows the same field order as equals, multiplying by 31 before each term, with booleans as
     * 1 or 0 and absent values as 0.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + className.hashCode();
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // Folds the long's upper 32 bits into the lower ones; for a delay of 5000 the upper half
        // is 0 and the term is simply 5000.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        return result;
    }

    /**
     * String fields are wrapped in single quotes, so a null shows as 'null'; lists and maps print
     * through their own toString.
     */
    @Override
    public String toString() {
        return "AdAdapterConfig{" +
                "id=" + id +
                ", className='" + className + '\'' +
                ", isEnabled=" + isEnabled +
                ", isFuseAd=" + isFuseAd +
                ", isLoggingEnabled=" + isLoggingEnabled +
                ", isServerToServer=" + isServerToServer +
                ", isVast=" + isVast +
                ", isVideo=" + isVideo +
                ", isRewarded=" + isRewarded +
                ", shouldPreload=" + shouldPreload +
                ", rotateMode=" + rotateMode +
                ", closeButtonDelay=" + closeButtonDelay +
                ", returnToInterstitial=" + returnToInterstitial +
                ", rewardTimer=" + rewardTimer +
                ", backgroundColor=" + backgroundColor +
                ", maxVastFileSize='" + maxVastFileSize + '\'' +
                ", shouldValidateSchema=" + shouldValidateSchema +
                ", minimumAdapterVersion=" + minimumAdapterVersion +
                ", maximumAdapterVersion=" + maximumAdapterVersion +
                ", blacklistedAdapterVersions=" + blacklistedAdapterVersions +
                ", blacklistedProviderVersions=" + blacklistedProviderVersions +
                ", providerIds=" + providerIds +
                ", timeout=" + timeout +
                ", mediaType=" + mediaType +
                ", showAdTimeout=" + showAdTimeout +
                ", preloadAdTimeout=" + preloadAdTimeout +
                ", otherLoadingTimeout=" + otherLoadingTimeout +
                '}';
    }
}
