/*
 * Holds one ad zone's settings: a numeric id, a lowercased name, a provider waterfall built from
 * an int order, a frequency and an enabled flag. Reward and offer objects are attached later
 * through public fields. Zones are built from string maps with createFromValues and can be indexed
 * by name with map; equals and hashCode cover every field.
 */
package com.peltabex.mediation.data;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

/**
 * Data representation of ad zone
 */
public class AdZone {
	public final Waterfall waterfall;

	public final int id;
	public final int frequency;
	public final String name;
	public Reward rewardedObject;
	public Offer IAPOfferObject;
	public Offer virtualGoodsOfferObject;
	private final boolean enabled;

	public AdZone(int id, String name, int[] order, int frequency, boolean enabled) {
		this.id = id;
		// Lowercasing makes the stored name, and so the keys built by map, independent of input
		// case: "Main" and "MAIN" both become "main". A null name passes through unchanged.
		this.name = name != null ? name.toLowerCase() : null;
		// Waterfall replaces a null order with an empty array, so the waterfall field is never
		// null.
		this.waterfall = new Waterfall(order);
		this.frequency = frequency;
		this.enabled = enabled;
	}

	/**
	 * Create AdZone from map, but don't verify values
	 * @param map values
	 * @return ad zone
	 */
	public static AdZone createFromValues(HashMap<String, String> map) {
		// Reads the keys "id", "name", "w", "freq" and "enabled" and passes them straight to the
		// constructor, with no presence or range checks; unlike Message.createFromValues, it never
		// returns null for bad data.
		final HashMapCaster caster = new HashMapCaster(map);

		return new AdZone(
			caster.getInt("id"),
			caster.get("name"),
			caster.getIntArray("w"),
			caster.getInt("freq"),
			caster.getBool("enabled")
		);
	}

	/**
	 * Rebuild ordered list as a map of ad zone values keyed by the name of the ad zone
     * @param adZones list of ad zone to map
	 * @return map of ad zone keyed by name
	 */
	public static HashMap<String, AdZone> map(final AdZone[] adZones) {
		final HashMap<String, AdZone> map = new HashMap<>(adZones.length);
		for (AdZone adZone : adZones) {
			// A later zone with the same name replaces an earlier one, so the map can hold fewer
			// entries than the array.
			map.put(adZone.name, adZone);
		}
		return map;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final AdZone adZone = (AdZone) o;

		if (id != adZone.id) return false;
		if (frequency != adZone.frequency) return false;
		if (enabled != adZone.enabled) return false;
		if (!name.equals(adZone.name)) return false;
		if (!waterfall.equals(adZone.waterfall)) return false;
		// The three mutable reward and offer fields also take part in hashCode, so assigning one
		// after the zone is stored in a hash-based collection changes its hash.
		if (rewardedObject != null ? !rewardedObject.equals(adZone.rewardedObject) : adZone.rewardedObject != null) return false;
		if (IAPOfferObject != null ? !IAPOfferObject.equals(adZone.IAPOfferObject) : adZone.IAPOfferObject != null) return false;
		return !(virtualGoodsOfferObject != null ? !virtualGoodsOfferObject.equals(adZone.virtualGoodsOfferObject) : adZone.virtualGoodsOfferObject != null);
	}

	public boolean getEnabled() {
		return enabled;
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + name.hashCode();
		result = 31 * result + waterfall.hashCode();
		result = 31 * result + (rewardedObject != null ? rewardedObject.hashCode() : 0);
		result = 31 * result + (IAPOfferObject != null ? IAPOfferObject.hashCode() : 0);
		result = 31 * result + (virtualGoodsOfferObject != null ? virtualGoodsOfferObject.hashCode() : 0);
		result = 31 * result + frequency;
		result = 31 * result + (enabled ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		// Only id, name and waterfall are printed; frequency, enabled and the attached objects are
		// left out.
		return "AdZone: " + id + ": " + name + ": " + waterfall.toString();
	}
}
