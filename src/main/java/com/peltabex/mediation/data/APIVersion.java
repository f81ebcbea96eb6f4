/*
 * Parses a dotted version into integer parts and orders versions part by part, padding the shorter
 * one with zeros, so 2.8 and 2.8.0 compare as equal, test equal and hash alike.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;

import java.util.Arrays;

/** A dotted version such as 2.8.0. Missing trailing parts count as 0. */
public class APIVersion implements Comparable<APIVersion> {
    @NonNull
    private final int[] mParts;

    public APIVersion(@NonNull String version) {
        // Each part must be a decimal integer: 2.10 parses to [2, 10], while an empty part, as in
        // 2..8 or an empty string, makes Integer.parseInt throw NumberFormatException.
        String[] parts = version.trim().split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mParts[i] = Integer.parseInt(parts[i]);
        }
    }

    private int part(int index) {
        return index < mParts.length ? mParts[index] : 0;
    }

    @Override
    public int compareTo(@NonNull APIVersion other) {
        // Parts are compared as numbers, so 2.10 comes after 2.9.
        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {
            int diff = Integer.compare(part(i), other.part(i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof APIVersion && compareTo((APIVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int end = mParts.length;
        while (end > 0 && mParts[end - 1] == 0) end--;
        return Arrays.hashCode(Arrays.copyOf(mParts, end));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The parts are printed as parsed, so 2.8.0 prints as 2.8.0 and 02.8 as 2.8.
        for (int i = 0; i < mParts.length; i++) {
            if (i > 0) builder.append('.');
            builder.append(mParts[i]);
        }
        return builder.toString();
    }
}
