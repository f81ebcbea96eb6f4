package com.peltabex.mediation.vast.processor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.vast.model.VASTMediaFile;

import java.util.List;

/**
 * Chooses the media file that suits the device from a VAST ad's media files.
 */
public interface VASTMediaPicker {
    /** Returns null when none of the files can be played. */
    @Nullable
    VASTMediaFile pickVideo(@NonNull List<VASTMediaFile> mediaFiles);
}
