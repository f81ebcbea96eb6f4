package com.peltabex.mediation.vast.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A VAST linear ad as a player needs it: the inline ad's media files, click-through and duration,
 * with the impression, tracking, click-tracking and error URLs of the inline ad and of every
 * wrapper that led to it.
 */
public class VASTModel {
    /**
     * These are event names as written in a Tracking element's event attribute, and they key the
     * tracking map.
     */
    public static final String EVENT_START = "start";
    public static final String EVENT_FIRST_QUARTILE = "firstQuartile";
    public static final String EVENT_MIDPOINT = "midpoint";
    public static final String EVENT_THIRD_QUARTILE = "thirdQuartile";
    public static final String EVENT_COMPLETE = "complete";
    public static final String EVENT_SKIP = "skip";
    public static final String EVENT_CLOSE = "close";

    @NonNull private final List<VASTMediaFile> mediaFiles;
    @NonNull private final List<String> impressions;
    @NonNull private final HashMap<String, List<String>> trackingEvents;
    @NonNull private final List<String> clickTracking;
    @NonNull private final List<String> errorUrls;
    /**
     * This is null when the inline ad has no non-empty ClickThrough.
     */
    @Nullable private final String clickThrough;
    private final int durationMs;
    /**
     * These are the only mutable fields; here they are read only by toString.
     */
    @Nullable private String pickedMediaFileLocation;
    @Nullable private String pickedMediaFileDeliveryType;

    /**
     * The lists and map are stored, not copied, so later changes by the caller show through the
     * getters.
     */
    public VASTModel(@NonNull List<VASTMediaFile> mediaFiles, @NonNull List<String> impressions,
                     @NonNull HashMap<String, List<String>> trackingEvents, @NonNull List<String> clickTracking,
                     @NonNull List<String> errorUrls, @Nullable String clickThrough, int durationMs) {
        this.mediaFiles = mediaFiles;
        this.impressions = impressions;
        this.trackingEvents = trackingEvents;
        this.clickTracking = clickTracking;
        this.errorUrls = errorUrls;
        this.clickThrough = clickThrough;
        this.durationMs = durationMs;
    }

    @NonNull
    public List<VASTMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    @NonNull
    public List<String> getImpressions() {
        return impressions;
    }

    /** The URLs of one tracking event, e.g. {@link #EVENT_MIDPOINT}; empty when there are none. */
    @NonNull
    public List<String> getTrackingUrls(@NonNull String event) {
        List<String> urls = trackingEvents.get(event);
        // A missed event gets a fresh empty list, so adding to it leaves the model unchanged.
        return urls != null ? urls : new ArrayList<String>();
    }

    @NonNull
    public List<String> getClickTracking() {
        return clickTracking;
    }

    /** Error URLs; their [ERRORCODE] macro is for the caller to fill. */
    @NonNull
    public List<String> getErrorUrls() {
        return errorUrls;
    }

    @Nullable
    public String getClickThrough() {
        return clickThrough;
    }

    /** The linear creative's duration in milliseconds, or -1 when the tag gives none. */
    public int getDuration() {
        return durationMs;
    }

    public void setPickedMediaFileLocation(@Nullable String location) {
        pickedMediaFileLocation = location;
    }

    public void setPickedMediaFileDeliveryType(@Nullable String deliveryType) {
        pickedMediaFileDeliveryType = deliveryType;
    }

    @Override
    public String toString() {
        return "VASTModel{mediaFiles=" + mediaFiles + ", picked=" + pickedMediaFileLocation + " (" + pickedMediaFileDeliveryType
                + "), duration=" + durationMs + ", clickThrough=" + clickThrough + "}";
    }
}
