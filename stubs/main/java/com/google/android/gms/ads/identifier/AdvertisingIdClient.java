// Stand-in for Google Play services' advertising id client: answers as a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Always throws here; the real client returns an Info on a device where Play services are
        // available.
        throw new GooglePlayServicesNotAvailableException();
    }

    /** The id and its tracking flag; never handed out here. */
    public interface Info {
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
