package com.peltabex.mediation.data;

import java.util.Arrays;

/**
 * Order of ad providers to use
 */
public class Waterfall {
	private final int[] orderedProviders;

	/**
	 * Waterfall of ad providers
	 * @param orderedProviders list of ordered ad providers
	 */
	public Waterfall(final int[] orderedProviders) {
		// A null order becomes an empty waterfall so size, contains and asCsvString never need
		// null checks.
		this.orderedProviders = orderedProviders == null ? new int[0] : orderedProviders;
	}

	/**
	 * @return waterfall as a csv
	 */
	public String asCsvString() {
		final StringBuilder sb = new StringBuilder();
		for (final int provider : orderedProviders) {
			// Every entry gets a trailing comma, trimmed below; e.g. {4,7} builds "4,7," and
			// returns "4,7", empty returns "".
			sb.append(provider).append(',');
		}
		final int length = sb.length();
		return length == 0 ? "" : sb.substring(0, length - 1);
	}

	public boolean contains(final int provider) {
		return positionOfProvider(provider) != -1;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Waterfall waterfall = (Waterfall) o;

		return Arrays.equals(orderedProviders, waterfall.orderedProviders);
	}

    public int[] getOrderedProviders() {
        // Returns the internal array itself, so writes by the caller change this waterfall and its
        // hash.
        return orderedProviders;
    }

	@Override
	public int hashCode() {
		return Arrays.hashCode(orderedProviders);
	}

	/**
	 * @param provider provider to get the position of
	 * @return -1 if not found, else the position in the waterfall
	 */
	public int positionOfProvider(final int provider) {
		// First match wins, so a provider listed twice reports its earliest position.
		for (int i = 0; i < orderedProviders.length; i++) {
			if (orderedProviders[i] == provider) return i;
		}
		return -1;
	}

	public int size() {
		return orderedProviders.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(orderedProviders);
	}
}
