/*
 * Small string helpers: null-or-empty checks, joining values with a separator and reading a
 * separated list of ints.
 */
package com.peltabex.mediation.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    @NonNull
    public static String join(@NonNull int[] values, @NonNull String separator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes before every element but the first: {1, 2, 3} with "," gives "1,2,3",
        // and an empty array gives "".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }

    @NonNull
    public static String join(@NonNull Iterable<String> values, @NonNull String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // Here the separator depends on what is already written, so empty leading strings add
            // nothing: ["", "a"] joined by "," gives "a".
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Splits the text and reads each part as an int; parts that are not numbers are skipped.
     */
    @NonNull
    public static int[] toIntArray(@Nullable String value, @NonNull String separator) {
        ArrayList<Integer> list = new ArrayList<>();
        if (!isNullOrEmpty(value)) {
            // Pattern.quote makes the separator literal, so "." or "|" split as written; " 4, x,5"
            // with "," gives {4, 5}.
            for (String part : value.split(java.util.regex.Pattern.quote(separator))) {
                try {
                    list.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
