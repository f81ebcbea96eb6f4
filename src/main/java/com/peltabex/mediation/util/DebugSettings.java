/*
 * Decides once, while it is being built, whether requests should go to staging. The decision rests
 * on a marker file named awwyiss at the external storage root, and only debuggable builds read it.
 * If the marker exists, internal logging is turned on, and from KitKat onward WebView debugging
 * too. If its text contains staging, shouldUseStaging returns true.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.peltabex.mediation.log.FuseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugSettings {
    private static final String TAG = "DebugSettings";

    private final boolean mDirectToStaging;

    public DebugSettings(@NonNull Context context) {
        // Only a debuggable build reads the marker: on a release build any app that writes shared
        // storage could place it.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            mDirectToStaging = false;
            return;
        }
        boolean directToStaging = false;
        try {
            // The file's presence and its content are checked separately, so an empty marker turns
            // on logging but leaves staging off.
            File file = new File(Environment.getExternalStorageDirectory(), "awwyiss");
            if (file.exists()) {
                FuseLog.enableInternalLogging();
                FuseLog.e(TAG, "Internal Logging Enabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            // If the file is absent this throws FileNotFoundException, which the catch below
            // absorbs, leaving directToStaging false.
            FileInputStream fs = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            fs.close();
            String data = builder.toString();
            // A match anywhere counts, because the lines are joined with newlines; for example, a
            // file reading "use staging now" turns staging on.
            directToStaging = data.contains("staging");
            if (directToStaging) {
                FuseLog.e(TAG, "Directing requests to staging");
            }
        } catch (Exception ignored) {
        }
        // Set once after the try, so the final field gets a value even when reading fails partway.
        this.mDirectToStaging = directToStaging;
    }

    public boolean shouldUseStaging() {
        return mDirectToStaging;
    }
}
