/*
 * Holds ad zones keyed by lower-cased name and resolves a name to a zone. An unknown name falls
 * back to the "default" zone and then to a newly built zone, so get never returns null.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

public class AdZoneCollection
{
    private static final String DEFAULT = "default";
    private static final String TAG = "AdZoneCollection";
    @NonNull
    private HashMap<String, AdZone> mAdZones;
    
    public AdZoneCollection()
    {
        mAdZones = new HashMap<>();
    }
    
    /**
     * Stored keys are lower-cased, so the lookup ignores case: "Level_End" is looked up as
     * "level_end". A null or unknown key falls back to "default".
     */
    @NonNull
    public AdZone get(@Nullable String key) throws IllegalStateException
    {
        if (key == null)
        {
            key = DEFAULT;
        }
        AdZone adZone = mAdZones.get(key.toLowerCase());
        if (adZone == null)
        {
            adZone = mAdZones.get(DEFAULT);
        }
        return adZone == null ? new AdZone(0, DEFAULT, new int[0], 0, false) : adZone;
    }
    
    /**
     * Returns the live map, not a copy; setAdZones swaps in a new map rather than changing this
     * one.
     */
    public HashMap<String, AdZone> getAll()
    {
        return mAdZones;
    }
    
    public void setAdZones(@NonNull AdZone[] adZones)
    {
        // Filled in a new map and assigned once complete; a later zone whose name matches an
        // earlier one, ignoring case, replaces it.
        HashMap<String, AdZone> zones = new HashMap<>(adZones.length);
        FuseLog.v(TAG, "Got Ad Zones:");
        for (AdZone adZone : adZones)
        {
            FuseLog.v(TAG, adZone.name + ": " + adZone.waterfall.toString() + " Rewarded: " + (adZone.rewardedObject != null));
            zones.put(adZone.name.toLowerCase(), adZone);
        }
        mAdZones = zones;
    }
}
