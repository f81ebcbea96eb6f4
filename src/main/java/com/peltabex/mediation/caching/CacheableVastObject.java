/*
 * Immutable description of one VAST video to cache: its source URL, provider, the parsed VAST
 * model, file name and size, serve and campaign ids, and display options. The constructor turns
 * the relative ttl into an absolute expiryTime on the device's wall clock. equals and hashCode
 * compare the source and display settings, but leave out the file name, size, model,
 * headRequestStatusCode and expiryTime. isSameFile compares only file name and size, so two
 * objects can name the same file without being equal, or be equal while naming different files.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.vast.model.VASTModel;

import java.net.URL;

public class CacheableVastObject {
    @NonNull public final URL videoUrl;
    public final int providerId;
    @NonNull public final String filename;
    public final int fileSize;
    @NonNull public final VASTModel model;
    @Nullable public final String serveId;
    @Nullable public final Integer campaignId;
    public final int headRequestStatusCode;
    @Nullable public final Integer ttl;
    public final long expiryTime;       // local time when the object expires
    public final boolean shouldShowPostroll;
    @Nullable public final String endcardScript;
    @Nullable public final String callToAction;
    public final int closeButtonDelay;

    public CacheableVastObject(
            @NonNull final URL videoUrl,
            final int providerId,
            @NonNull final String filename,
            final int fileSize,
            @NonNull final VASTModel model,
            @Nullable final String serveId,
            @Nullable final Integer campaignId,
            final int headRequestStatusCode,
            @Nullable final Integer ttl,
            final boolean shouldShowPostroll,
            @Nullable final String endcardScript,
            @Nullable final String callToAction,
            final int closeButtonDelay
    ) {
        this.videoUrl = videoUrl;
        this.providerId = providerId;
        this.filename = filename;
        this.fileSize = fileSize;
        this.model = model;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.headRequestStatusCode = headRequestStatusCode;
        this.ttl = ttl;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;

        // ttl is added to milliseconds, so it is read as milliseconds: ttl 30,000 at time
        // 1,000,000 gives 1,030,000. A null, zero or negative ttl gives Long.MAX_VALUE, which the
        // clock never reaches.
        if (null != ttl && ttl > 0) {
            this.expiryTime = System.currentTimeMillis() + ttl;
        } else {
            this.expiryTime = Long.MAX_VALUE;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;

        final CacheableVastObject that = (CacheableVastObject) o;

        if (providerId != that.providerId) return false;
        // Null-safe comparison: two null campaign ids match, while null against a value does not.
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null) return false;
        if (shouldShowPostroll != that.shouldShowPostroll) return false;
        if (closeButtonDelay != that.closeButtonDelay) return false;
        if (!videoUrl.equals(that.videoUrl)) return false;
        if (serveId != null ? !serveId.equals(that.serveId) : that.serveId != null) return false;
        if (ttl != null ? !ttl.equals(that.ttl) : that.ttl != null) return false;
        if (endcardScript != null ? !endcardScript.equals(that.endcardScript) : that.endcardScript != null)
            return false;
        return !(callToAction != null ? !callToAction.equals(that.callToAction) : that.callToAction != null);
    }

    @Override
    public int hashCode() {
        // Built from exactly the fields equals compares, so equal objects produce equal hash
        // codes.
        int result = videoUrl.hashCode();
        result = 31 * result + providerId;
        result = 31 * result + (serveId != null ? serveId.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        result = 31 * result + (ttl != null ? ttl.hashCode() : 0);
        result = 31 * result + (shouldShowPostroll ? 1 : 0);
        result = 31 * result + (endcardScript != null ? endcardScript.hashCode() : 0);
        result = 31 * result + (callToAction != null ? callToAction.hashCode() : 0);
        result = 31 * result + closeButtonDelay;
        return result;
    }

    public boolean isSameFile(final CacheableVastObject compare) {
        // Compares the same two values that CacheManager combines into a cache key, so true means
        // both objects map to one cached file.
        return null != compare && filename.equals(compare.filename) && fileSize == compare.fileSize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CacheableVastObject{");

        sb.append("videoUrl=").append(videoUrl);
        sb.append(", providerId=").append(providerId);
        sb.append(", filename='").append(filename).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", model=").append(model);
        sb.append(", serveId='").append(serveId).append('\'');
        sb.append(", campaignId=").append(campaignId);
        sb.append(", headRequestStatusCode=").append(headRequestStatusCode);
        sb.append(", ttl=").append(ttl);
        sb.append(", shouldShowPostroll=").append(shouldShowPostroll);
        sb.append(", endcardScript='").append(endcardScript).append('\'');
        sb.append(", callToAction='").append(callToAction).append('\'');
        sb.append(", closeButtonDelay=").append(closeButtonDelay);
        sb.append('}');

        return sb.toString();
    }

}
