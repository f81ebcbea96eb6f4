// Stand-in for the AppLovin SDK's logger: warnings and errors go to the Android log.
package com.peltabex.mediation.al.sdk;

import android.util.Log;

public class AppLovinLogger {
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
