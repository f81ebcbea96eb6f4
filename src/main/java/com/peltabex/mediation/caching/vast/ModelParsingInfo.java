/*
 * Immutable bundle of the inputs needed to parse one VAST tag and build its cache entry. The
 * constructor stores each argument as given except ttl, which it multiplies by 1000.
 */
package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ModelParsingInfo {
    @NonNull
    public final String xmlOrUrl;
    public final boolean shouldValidateSchema;
    @Nullable
    public final Integer campaignId;
    @Nullable
    public final Integer ttl;
    @Nullable
    public final String serveId;
    @Nullable
    public final String endcardScript;
    @Nullable
    public final String callToAction;
    public final int providerId;
    /**
     * Passed to VASTProcessor.process as its time limit.
     */
    public final long processingTimeout;
    public final int closeButtonDelay;
    public final boolean shouldShowPostroll;

    public ModelParsingInfo(int providerId, @NonNull String xmlOrUrl, boolean shouldValidateSchema, @Nullable String serveId, @Nullable Integer campaignId, @Nullable Integer ttl, boolean shouldShowPostroll, @Nullable String endcardScript, @Nullable String callToAction, int closeButtonDelay, long processingTimeout) {
        this.providerId = providerId;
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.serveId = serveId;
        this.campaignId = campaignId;
        // A null ttl stays null rather than taking a default; 30 becomes 30000. Inputs above about
        // 2.1 million overflow int.
        this.ttl = ttl != null ? ttl * 1000 : null;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
        this.processingTimeout = processingTimeout;
    }
}
