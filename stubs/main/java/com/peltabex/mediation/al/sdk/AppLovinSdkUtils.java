// Stand-in for the AppLovin SDK's utilities: the SDK key and dp to pixel conversion.
package com.peltabex.mediation.al.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static String sdkKey;

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
