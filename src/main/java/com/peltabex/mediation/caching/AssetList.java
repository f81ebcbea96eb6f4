package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Map from asset id to Asset; put(Asset) keeps the key equal to asset.id.
 */
public class AssetList extends HashMap<String, Asset> implements Cloneable {
	
	public AssetList() {
		super();
	}
	
	/**
	 * Shallow copy: both lists share the same Asset objects, so changing an asset through one list
	 * is seen through the other.
	 */
	public AssetList(@NonNull AssetList copy) {
		for (String key : copy.keySet()) {
			put(key, copy.get(key));
		}
	}
	
	@Override
	public AssetList clone() {
		return new AssetList(this);
	}

    /**
     * Filter an asset list by IDs
     * @param assetIdsToRemove Collection of IDs to remove from this list
     * @return   New AssetList containing the filtered assets, or this if there's nothing to filter
     */
    public AssetList filter(@NonNull final Collection<String> assetIdsToRemove) {
        // Returns this list itself rather than a copy, so later changes to the result also change
        // this list.
        if (assetIdsToRemove == null || assetIdsToRemove.size() == 0) {
            return this; // Nothing to remove, so return ourselves
        }

        final AssetList result = new AssetList();

        for (String id : keySet()) {
            if (!assetIdsToRemove.contains(id)) {
                result.put(get(id));
            }
        }

        return result;
    }

	public Set<String> getAllFilenamesOnDisk() {		
		Set<String> files = new HashSet<String>();
		for (String assetId : keySet()) {
			Asset asset = get(assetId);
			// Uses id because toFile stores each asset under its id.
			files.add(asset.id);
		}
		return files;
	}

	public long getDiskUsage() {
		long diskUsage = 0;
		for (String id : keySet()) {
			diskUsage += get(id).fileSize;
		}
		return diskUsage;
	}

    public Set<Asset> getExpiredAssets(final long expireTimeInMillis) {
        final Set<Asset> expiredAssets = new HashSet<Asset>();

        // Step through all of our assets
        for (String id : keySet()) {
            final Asset asset = get(id);
            // A negative ttl means the asset never expires; for example, ttl 500 with
            // expireTimeInMillis 1000 is expired, and ttl 1000 is not.
            if (asset.ttl >= 0 && asset.ttl < expireTimeInMillis) {
                expiredAssets.add(asset);
            }
        }
        return expiredAssets;
    }

    /**
     * Get the subset of the assets in this list that have been consumed
     */
    public AssetList onlyConsumed() {
        final AssetList remainder = new AssetList();
        for (String assetId : keySet()) {
            Asset asset = get(assetId);

            if (asset.isConsumed()) {
                remainder.put(asset);
            }
        }

        return remainder;
    }

    /**
     * Get the subset of the assets in this list that have expired
     * @param expireTimeInMillis Time the non-negative TTL of each asset is compared against
     */
    public AssetList onlyExpired(final long expireTimeInMillis) {
        final AssetList remainder = new AssetList();
        for (String assetId : keySet()) {
            Asset asset = get(assetId);

            // Same rule as getExpiredAssets, but the result is returned as an AssetList keyed by
            // id.
            if (asset.ttl >= 0 && asset.ttl < expireTimeInMillis) {
                remainder.put(asset);
            }
        }

        return remainder;
    }

    /**
     * Add an asset to this list
     * @param asset Asset to add
     */
    public void put(Asset asset) {
        put(asset.id, asset);
    }

    /**
     * Remove an asset from this list
     * @param asset Asset to remove
     */
    public void remove(Asset asset) {
        remove(asset.id);
    }

    /**
     * Generate a sorted list of the assets in this list.
     * Entries are sorted from shortest TTL to longest TTL, and then from oldest download to newest download
     * @return Sorted list of assets
     */
    public List<Asset> sort() {
		// The list is a copy, so sorting it leaves the map unchanged.
		final List<Asset> sortedList = new ArrayList<Asset>(values());
		Collections.sort(sortedList, new Asset.sortByShortestTtlOrOldestFile());
		return sortedList;
	}
}
