/*
 * Holds one adapter's raw value map together with its beacon and end-card maps, plus an id read
 * from the "t" key. The beacon and end-card maps are never null after construction; equals and
 * hashCode cover the id and all three maps.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

public class AdAdapterParameters {
    public final int id;

    @NonNull
    public final HashMap<String, String> values;
    @NonNull
    public final HashMap<String, String> beacons;
    @NonNull
    public final HashMap<String, String> endCard;

    /**
     * Null beacon or end-card maps become new empty maps. All maps are stored by reference, so
     * later changes by the caller show through.
     */
    public AdAdapterParameters(int id, @NonNull HashMap<String, String> values, @Nullable HashMap<String, String> beacons, @Nullable HashMap<String, String> endCards) {
        this.id = id;
        this.values = values;
        this.beacons = beacons == null ? new HashMap<String, String>() : beacons;
        this.endCard = endCards == null ? new HashMap<String, String>() : endCards;
    }

    public static AdAdapterParameters createFromValues(HashMap<String, String> values, HashMap<String, String> beacons, HashMap<String, String> endCards) {
        HashMapCaster hashMapCaster = new HashMapCaster(values);
        // The id is parsed from "t", yet the whole map is kept, so "t" stays in values as well.
        int id = hashMapCaster.getInt("t");
        return new AdAdapterParameters(id, values, beacons, endCards);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterParameters that = (AdAdapterParameters) o;

        // Map equality compares every entry, so two objects built from equal maps with the same id
        // are equal.
        return id == that.id && values.equals(that.values) && beacons.equals(that.beacons) && endCard.equals(that.endCard);

    }

    @Override
    public int hashCode() {
        int result = id;
        // The null branches can only matter for values, because the constructor replaces null
        // beacons and end cards with empty maps.
        result = 31 * result + (values != null ? values.hashCode() : 0);
        result = 31 * result + (beacons != null ? beacons.hashCode() : 0);
        result = 31 * result + (endCard != null ? endCard.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints all three maps in full.
        return "AdAdapterParameters{" +
                "id=" + id +
                ", values=" + values +
                ", beacons=" + beacons +
                ", endCard=" + endCard +
                '}';
    }
}
