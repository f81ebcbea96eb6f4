/*
 * Takes screen geometry, the app label, the Android ID and the Wi-Fi MAC once, in the constructor,
 * from the given activity, and keeps only its application context after that. The remaining
 * getters query the system, Build, the locale or the manifest each time they are called. The
 * device identifier is cached in PersistentStorage after its first use, so later calls and later
 * instances return the same value.
 */
package com.peltabex.mediation.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.log.FuseLog;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * True when the physical screen diagonal, worked out in the constructor, is at least 6.5
     * inches.
     */
    public final boolean isTablet;
    private final String mAndroidId;
    @NonNull
    private final ActivityProvider mActivityProvider;

    @NonNull
    private final String mAppName;

    @NonNull
    private final Context mContext;
    /**
     * Density factor from DisplayMetrics, for example 2.0 on a 320 dpi screen.
     */
    private final double mScreenScale;
    @NonNull
    private final Rect mWindowRect;

    /**
     * Null when Wi-Fi info could not be read or the system returned the placeholder address.
     */
    @Nullable
    private String macAddress;

    @NonNull
    private final PersistentStorage mPersistentStorage;

    public DeviceInfo(@NonNull Activity activity, @NonNull PersistentStorage persistentStorage,
            @NonNull ActivityProvider activityProvider) {
        // Only the application context is kept, so the activity itself is not held after
        // construction.
        this.mContext = activity.getApplicationContext();
        this.mPersistentStorage = persistentStorage;
        this.mActivityProvider = activityProvider;

        android.graphics.Rect rect = new android.graphics.Rect();
        // The visible frame leaves out the system bars; only its top and bottom go into
        // mWindowRect.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Pixels divided by dots per inch gives inches. For example, 1920 px at 480 dpi is 4
        // inches and 1080 px at 480 dpi is 2.25 inches, a diagonal of about 4.59 inches, so the
        // device is not a tablet.
        double height = metrics.heightPixels / metrics.ydpi;
        double width = metrics.widthPixels / metrics.xdpi;
        double diagonal = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));
        this.isTablet = diagonal >= 6.5;
        // The argument order is height, width, top, bottom: full display pixels first, then the
        // edges of the visible frame.
        this.mWindowRect = new Rect(metrics.heightPixels, metrics.widthPixels, rect.top, rect.bottom);
        this.mScreenScale = metrics.density;

        ApplicationInfo info = mContext.getApplicationInfo();
        String appName = mContext.getPackageManager().getApplicationLabel(info).toString();
        // Falls back to the label resource when the package manager gives an empty label.
        if (StringUtil.isNullOrEmpty(appName)) {
            appName = mContext.getString(info.labelRes);
        }
        this.mAppName = appName;
        this.mAndroidId = Settings.Secure.getString(
            this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            // Newer Android versions report this fixed value instead of the real address, so it is
            // treated as unknown. A null MAC makes equals throw, and the catch then leaves the
            // field null.
            if (macAddress.equals("02:00:00:00:00:00")) {
                macAddress = null;
            }
        } catch (Exception ignored) {
        }
    }

    public String getAndroidID() {
        return mAndroidId;
    }

    @NonNull
    public String getAppName() {
        return mAppName;
    }

    /**
     * @return Package ID from application manifest
     */
    public String getApplicationBundleName() {
        Context appContext = mContext.getApplicationContext();
        return appContext.getPackageName();
    }

    public String getDeviceHardwareName() {
        return Build.HARDWARE;
    }

    /**
     * Chooses, in order, the cached value, then a name-based UUID from the Android ID, then a
     * random UUID. Whichever is chosen is stored, so a device without a usable Android ID gets one
     * random UUID that later calls reuse.
     */
    public String getDeviceIdentifier() {
        String deviceIdentifier = mPersistentStorage
            .getValue(PersistentStorage.DEVICE_IDENTIFIER);
        if (deviceIdentifier != null) {
            FuseLog.v(TAG, "Using cached device identifier: " + deviceIdentifier);
        } else {
            String androidId = Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Skip the Android ID value known to be shared by many devices
            if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                try {
                    // nameUUIDFromBytes gives a version 3, MD5-based UUID, so the same Android ID
                    // always maps to the same identifier.
                    UUID androidUUID = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    deviceIdentifier = androidUUID.toString();
                    FuseLog.i(TAG, "Using UUID from Android ID: " + androidId + " -> " + deviceIdentifier);
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            // Reached when the Android ID is missing, equals the shared value, or could not be
            // encoded.
            if (deviceIdentifier == null) {
                UUID uuid = UUID.randomUUID();
                deviceIdentifier = uuid.toString();
                FuseLog.i(TAG, "Using generated UUID: " + deviceIdentifier);
            }
            mPersistentStorage.setValue(PersistentStorage.DEVICE_IDENTIFIER, deviceIdentifier);
        }
        return deviceIdentifier;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.USER;
    }

    public String getDeviceSDKLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns "unknown" when the package manager cannot find this app's own package.
     */
    public String getGameVersion() {
        String appVersion;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            String appPackageName = mContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
            appVersion = "unknown";
        }
        return appVersion;
    }

    public String getLocaleCountry() {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    public String getLocaleLanguage() {
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    @Nullable
    public String getMacAddress() {
        return macAddress;
    }

    public double getScreenScale() {
        return this.mScreenScale;
    }

    /**
     * Tries the static WebSettings API from API 17 onward, then falls back to the settings of a
     * newly created WebView; returns null if both attempts fail.
     */
    @SuppressLint("NewApi")
    public String getUserAgent() {
        String agent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                agent = WebSettings.getDefaultUserAgent(mContext);
            } catch (Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }
        if (agent == null) {
            try {
                WebView web = new WebView(mContext);
                agent = web.getSettings().getUserAgentString();
            } catch (Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }
        return agent;
    }

    public Rect getVisibleWindowSize() {
        return mWindowRect;
    }

    /**
     * Returns false when no network is active, or when a SecurityException is thrown because the
     * app lacks permission to read network state.
     */
    public boolean isConnectedToInternet() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (SecurityException e) {
            FuseLog.w(TAG, "Could not determine if connected to internet", e);
        }
        return false;
    }

    public boolean isConnectedToWifi() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // True only for a connected active network of type Wi-Fi, so a device connected over
            // mobile data gives false.
            return (netInfo != null
                && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        } catch (SecurityException e) {
            FuseLog.w(TAG, "Could not determine if connected to wifi", e);
        }
        return false;
    }

    /**
     * Reads the boolean manifest meta-data key com.peltabex.mediation.usessl. Missing meta-data, a
     * missing key or a missing package all give false.
     */
    public boolean useSSL() {
        PackageManager pm = mContext.getPackageManager();
        boolean useSSL = false;
        try {
            String appPackageName = mContext.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                useSSL = appInfo.metaData.getBoolean("com.peltabex.mediation.usessl", false);
            }
            if (useSSL) {
                Log.i("FuseSDK", "SSL has been enabled");
            }
        } catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not get package info for expected package name", e);
        }
        return useSSL;
    }

    /**
     * Plain holder in which height and width are the full display size in pixels, and top and
     * bottom are the edges of the visible frame in pixels.
     */
    public static class Rect {
        public final int bottom;
        public final int height;
        public final int top;
        public final int width;

        public Rect(int height, int width, int top, int bottom) {
            this.height = height;
            this.width = width;
            this.top = top;
            this.bottom = bottom;
        }
    }
}
