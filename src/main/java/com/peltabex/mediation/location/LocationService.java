/*
 * Reads the device's last known position from the GPS and network providers and returns whichever
 * fix is newer, or the only one present, or null. Each provider is queried in its own try block,
 * so a denied permission or missing provider on one side still lets the other supply a location.
 * Failures are logged at debug level and never thrown.
 */
package com.peltabex.mediation.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

public class LocationService {
    private static final String TAG = "LocationService";

    /**
     * Provides a Raw Location to the caller
     *
     * @param context Context of the app
     * @return the most recent of the last known GPS and network locations, or null if neither is available
     */
    @Nullable
    public Location getRawLastKnownLocation(Context context) {
        // getSystemService may return null; that case surfaces as the NullPointerException caught
        // below.
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        Location gpsLocation = null;
        Location networkLocation = null;

        try {
            gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        } catch (SecurityException e) {
            FuseLog.d(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            FuseLog.d(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
        } catch (NullPointerException e) {
            FuseLog.d(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
        }

        // Queried even when the GPS lookup threw, so a network fix can still be used.
        try {
            networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            FuseLog.d(TAG, "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            FuseLog.d(TAG, "Failed to retrieve network location: device has no network provider.");
        } catch (NullPointerException e) {
            FuseLog.d(TAG, "Failed to retrieve network location: device has no network provider.");
        }

        if ((gpsLocation == null) && (networkLocation == null)) {
            location = null;
        } else if ((gpsLocation != null) && (networkLocation != null)) {
            // Compares fix times in milliseconds; the test is strict, so equal times pick the
            // network fix. Example: GPS at 5000 and network at 5000 returns the network location.
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                location = gpsLocation;
            } else {
                location = networkLocation;
            }
        } else if (gpsLocation != null) {
            location = gpsLocation;
        } else {
            location = networkLocation;
        }

        return location;
    }
}
