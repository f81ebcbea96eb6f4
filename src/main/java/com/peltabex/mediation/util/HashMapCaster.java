package com.peltabex.mediation.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.APIVersion;

import java.util.ArrayList;
import java.util.Map;

/**
 * Typed reads over a map of attribute strings. A missing or malformed value gives the default:
 * 0, false, null, or the one passed in.
 */
public class HashMapCaster {
    @NonNull
    private final Map<String, String> mValues;

    public HashMapCaster(@NonNull Map<String, String> values) {
        mValues = values;
    }

    @Nullable
    public String get(String key) {
        return mValues.get(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key (null) and unparsable text both land in the catch: " 12 " gives 12,
            // while "12.5" or "" gives the default.
            return Integer.parseInt(mValues.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        try {
            // Same rules as getInt, with 0 as the only default.
            return Long.parseLong(mValues.get(key).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** "1" and "true" (any case) are true. */
    public boolean getBool(String key) {
        String value = mValues.get(key);
        // " TRUE " is true; "yes" or "2" is false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /** A comma separated list of ints; an empty array when missing. */
    @NonNull
    public int[] getIntArray(String key) {
        return StringUtil.toIntArray(mValues.get(key), ",");
    }

    @Nullable
    public APIVersion getAPIVersion(String key) {
        String value = mValues.get(key);
        // An empty string counts as missing; an unreadable version such as "2.x" also gives null.
        if (StringUtil.isNullOrEmpty(value)) return null;
        try {
            return new APIVersion(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A comma separated list of versions; null when missing. Unreadable entries are skipped. */
    @Nullable
    public ArrayList<APIVersion> getAPIVersions(String key) {
        String value = mValues.get(key);
        if (StringUtil.isNullOrEmpty(value)) return null;
        ArrayList<APIVersion> versions = new ArrayList<>();
        // Only a missing value gives null: "2.8,bad,3" gives [2.8, 3], and an all unreadable value
        // gives an empty list.
        for (String part : value.split(",")) {
            try {
                versions.add(new APIVersion(part));
            } catch (NumberFormatException ignored) {
            }
        }
        return versions;
    }
}
