package com.peltabex.mediation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Every value is stored as a string in one SharedPreferences file; typed setters convert with
 * String.valueOf and typed getters parse back.
 */
public class PersistentStorage {
    public static final String GCM_APP_VERSION = "GCM_App_Version";
    public static final String GCM_BACKOFF_MS = "GCM_Backoff";
    public static final String GCM_DRAWER_ICON_ID = "GCM_Drawer_Icon_Id";
    public static final String GCM_ICON_ID = "GCM_Icon_Id";
    public static final String GCM_OPEN_INTENT = "GCM_Open_Intent";
    public static final String GCM_RECORD_PENDING = "GCM_Record_Pending";
    public static final String GCM_SENDER_ID = "GCM_Sender_Id";
    public static final String GCM_TOKEN = "GCM_Token";
    public static final String GCM_TOKEN_ON_SERVER = "GCM_Token_On_Server";
    public static final String GCM_TOKEN_ON_SERVER_EXPIRATION = "GCM_Token_On_Server_Expiration";
    public static final String GCM_TOKEN_ON_SERVER_LIFESPAN = "GCM_Token_On_Server_Lifespan";
    public static final String DEVICE_IDENTIFIER = "deviceID";
    public static final String OPT_OUT = "optInStatus";
    public static final String PLAY_NUMBER = "playNumber";
    public static final String USER_TRACKING = "trackingEnabled";
    private static String PREFS_FILE = "FuseSDK";

    private final SharedPreferences sharedPrefs;

    public PersistentStorage(@NonNull Context context) {
        // Mode 0 is MODE_PRIVATE.
        sharedPrefs = context.getSharedPreferences(PREFS_FILE, 0);
    }

    /**
     * @param key  Key to return the value for
     * @param fail Fail value to return if an integer was not found
     * @return Value stored at key, or fail integer
     */
    public int getInt(String key, int fail) {
        int out = fail;
        String stored = this.getValue(key);
        if (stored != null) {
            try {
                // Text that is not an int, such as "12.5" or a number beyond the int range,
                // returns fail instead of throwing.
                out = Integer.parseInt(stored);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * @param key  Key to return the value for
     * @param fail Fail value to return if a long was not found
     * @return Value stored at key, or fail long
     */
    public long getLong(String key, long fail) {
        long out = fail;
        String stored = this.getValue(key);
        if (stored != null) {
            try {
                // Non-numeric text or a value beyond the long range returns fail.
                out = Long.parseLong(stored);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public String getValue(String key) {
        // Null when the key has never been set.
        return this.sharedPrefs.getString(key, null);
    }

    public void setValue(String key, int value) {
        this.setValue(key, String.valueOf(value));
    }

    public void setValue(String key, long value) {
        this.setValue(key, String.valueOf(value));
    }

    public void setValue(String key, String value) {
        // apply updates memory at once, so getValue sees the new value immediately, but the disk
        // write happens later in the background.
        this.sharedPrefs.edit().putString(key, value).apply();
    }

    public void setValue(String key, boolean value) {
        // Stored as the strings "true" and "false"; this class has no boolean getter, so readers
        // compare the string from getValue.
        this.setValue(key, value ? "true" : "false");
    }
}
