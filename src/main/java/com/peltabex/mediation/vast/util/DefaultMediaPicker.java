/*
 * Chooses one VAST media file to play. It skips entries with an empty value or a MIME type outside
 * a fixed list of three, then keeps the file whose width times height is nearest to the screen's
 * pixel area, which the constructor works out once.
 */
package com.peltabex.mediation.vast.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.util.Arrays;
import java.util.List;

/**
 * Picks, among the media files of a type Android plays, the one whose frame area is closest to
 * the screen's.
 */
public class DefaultMediaPicker implements VASTMediaPicker {
    private static final List<String> SUPPORTED_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    private final long screenArea;

    public DefaultMediaPicker(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The product is taken in long so that a large width times height cannot overflow int. For
        // example, 1080 by 1920 gives 2,073,600.
        screenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    @Nullable
    @Override
    public VASTMediaFile pickVideo(@NonNull List<VASTMediaFile> mediaFiles) {
        VASTMediaFile best = null;
        for (VASTMediaFile file : mediaFiles) {
            if (TextUtils.isEmpty(file.getValue()) || !SUPPORTED_TYPES.contains(file.getType())) {
                continue;
            }
            // Because the comparison is strictly less-than, the earlier file in the list wins a
            // tie. An empty list, or one with no supported file, returns null.
            if (best == null || distance(file) < distance(best)) {
                best = file;
            }
        }
        return best;
    }

    private long distance(@NonNull VASTMediaFile file) {
        // On a 2,073,600-pixel screen, a 1280x720 file (921,600) is 1,152,000 away and a 1920x1080
        // file is 0 away, so the larger file wins.
        return Math.abs((long) file.getWidth() * file.getHeight() - screenArea);
    }
}
