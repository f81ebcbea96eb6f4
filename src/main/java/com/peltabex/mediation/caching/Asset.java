/*
 * Describes one cached file: its id, ttl, stored name and size, the set of serve ids that refer to
 * it, and timestamps for download, last update and last display. equals and hashCode cover every
 * field, so two assets match only when all of their data matches. isConsumed compares the display
 * time with the update time, and mayDeleteBeforeConsumed checks for a zero ttl. The nested
 * comparator orders assets by ttl and then by download time. NullProofHashSet keeps null serve ids
 * out of the set.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

public class Asset {
	/**
	 * toFile builds the on-disk path from this id, not from the file field.
	 */
	@NonNull final String id;
	long ttl;
	@NonNull final String file;
	final long fileSize;
	/**
	 * Not final, because the varargs constructor replaces the set after delegating.
	 */
	@NonNull NullProofHashSet<String> serveIds;
    long downloadTimestamp; // -1 if unknown
    long lastUpdateTimestamp; // -1 if unknown
    @Nullable Long lastDisplayedTimestamp; // null if never displayed
	
	/**
	 * Starts with both timestamps at -1, no display time and an empty serve id set.
	 */
	Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize) {
		this(id, ttl, file, fileSize, -1, -1, null);
	}

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, new NullProofHashSet<String>());
    }

    /**
     * The given set is stored by reference, so later changes made by the caller show up in this
     * asset.
     */
    public Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, @NonNull NullProofHashSet<String> serveIds) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
    }

    /**
     * The ids are added one by one through NullProofHashSet.add, so nulls are dropped and
     * duplicates collapse; for example, ("a", null, "a") gives {"a"}.
     */
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp,
          long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, String... serveIds) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        // Replaces the empty set made by the delegated constructor with a fresh one before the ids
        // are added.
        this.serveIds = new NullProofHashSet<String>();
        for (String serveId : serveIds) {
            this.serveIds.add(serveId);
        }
    }

    /**
     * Summed as a long so that large totals do not overflow an int; an empty collection gives 0.
     */
    public static long sumOfFileSizes(Collection<Asset> assets) {
		long totalDiskUsage = 0;
		for (Asset asset : assets) {
			totalDiskUsage += asset.fileSize;
		}
		return totalDiskUsage;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }
		
		Asset asset = (Asset) o;
		
		if (ttl != asset.ttl) {
            return false;
        }
		if (fileSize != asset.fileSize) {
            return false;
        }
		if (downloadTimestamp != asset.downloadTimestamp) {
            return false;
        }
		if (lastUpdateTimestamp != asset.lastUpdateTimestamp) {
            return false;
        }
		if (!id.equals(asset.id)) {
            return false;
        }
		if (!file.equals(asset.file)) {
            return false;
        }
		// Set equality, so the order in which serve ids were added does not matter.
		if (!serveIds.equals(asset.serveIds)) {
            return false;
        }
		// Compares the nullable Long without a null dereference; two never-displayed assets are
		// equal on this field.
		return lastDisplayedTimestamp != null
			? lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp)
			: asset.lastDisplayedTimestamp == null;
	}
	
	@Override
	public int hashCode() {
		int result = id.hashCode();
		// Folds the 64-bit value into an int by XOR-ing its high and low halves, the same way
		// Long.hashCode does.
		result = 31 * result + (int) (ttl ^ (ttl >>> 32));
		result = 31 * result + file.hashCode();
		result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
		result = 31 * result + serveIds.hashCode();
		result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
		result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
		result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
		return result;
	}

    public boolean isConsumed() {
        // For example, update 1000 and display 1500 count as consumed, while display 900 does not.
        // With an unknown update time of -1, any non-negative display time counts, and a
        // never-displayed asset is never consumed.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    public boolean mayDeleteBeforeConsumed() {
        // Only a ttl of exactly 0 qualifies; negative values do not.
        return ttl == 0;
    }

    public File toFile(File cacheDir) {
        return new File(cacheDir, id);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Asset{");
        sb.append("id='").append(id).append('\'');
        sb.append(", ttl=").append(ttl);
        sb.append(", file='").append(file).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", serveIds=").append(serveIds);
        sb.append(", downloadTimestamp=").append(downloadTimestamp);
        sb.append(", lastUpdateTimestamp=").append(lastUpdateTimestamp);
        sb.append(", lastDisplayedTimestamp=").append(lastDisplayedTimestamp);
        sb.append('}');
        return sb.toString();
    }

    public static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T entry) {
            // A null entry returns false and is never stored; other entries follow normal HashSet
            // rules.
            return entry != null && super.add(entry);
        }
    }

    // ASC: Oldest and shortest TTL files first
	static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
		// Sort by [shortest TTL, then oldest file]
		@Override
		public int compare(Asset n1, Asset n2) {
			// Equal assets give 0. Otherwise the smaller ttl comes first, and a ttl tie falls back
			// to the earlier download. For example, ttl 5 sorts before ttl 10, and with both at
			// ttl 5, download 100 sorts before download 200.
			return n1.equals(n2)
				? 0
				: n1.ttl == n2.ttl
					? Long.compare(n1.downloadTimestamp, n2.downloadTimestamp)
					: Long.compare(n1.ttl, n2.ttl);
		}
	}
}
