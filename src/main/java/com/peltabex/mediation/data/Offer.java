package com.peltabex.mediation.data;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

/**
 * An offer the server attaches to an ad zone: type 51 is an in-app purchase offer, any other a
 * virtual goods offer.
 */
public class Offer {
    public final int id;
    public final int adZoneID;
    public final int t;

    public Offer(int id, int adZoneID, int t) {
        this.id = id;
        this.adZoneID = adZoneID;
        this.t = t;
    }

    public static Offer createFromValues(HashMap<String, String> map) {
        final HashMapCaster caster = new HashMapCaster(map);
        return new Offer(caster.getInt("id"), caster.getInt("zone_id"), caster.getInt("t"));
    }

    @Override
    public String toString() {
        return "Offer: " + id + " zone " + adZoneID + " type " + t;
    }
}
