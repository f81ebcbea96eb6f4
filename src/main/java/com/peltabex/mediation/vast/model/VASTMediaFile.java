package com.peltabex.mediation.vast.model;

import android.support.annotation.Nullable;

/**
 * One MediaFile element of a VAST linear creative: its URL and the attributes a picker needs.
 */
public class VASTMediaFile {
    @Nullable private final String value;
    @Nullable private final String delivery;
    @Nullable private final String type;
    /**
     * Width and height are 0 when VASTProcessor finds the attribute missing or not an int.
     */
    private final int width;
    private final int height;

    /**
     * Values are kept as given, nulls included, and never change after construction.
     */
    public VASTMediaFile(@Nullable String value, @Nullable String delivery, @Nullable String type, int width, int height) {
        this.value = value;
        this.delivery = delivery;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    /** The media file's URL. */
    @Nullable
    public String getValue() {
        return value;
    }

    /** "progressive" or "streaming". */
    @Nullable
    public String getDelivery() {
        return delivery;
    }

    /** The MIME type, e.g. "video/mp4". */
    @Nullable
    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "VASTMediaFile{" + value + ", " + delivery + ", " + type + ", " + width + "x" + height + "}";
    }
}
