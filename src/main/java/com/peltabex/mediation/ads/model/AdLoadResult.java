/*
 * Holds the outcome of one ad load: whether it loaded, its start time and duration, an optional
 * error, the set of timestamped VAST errors, and one AdapterLoadResult per provider. equals() and
 * toString() both read every provider entry, and equals() also compares the VAST error set.
 * toString() builds a multi-line summary with one line per provider.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.loading.TimestampedVastError;

import java.util.Arrays;
import java.util.HashSet;

public class AdLoadResult {
	public final boolean adDidLoad;
	public final long startTime;
	public final long duration;
	@Nullable
	public final FuseCheckAdError error;
	@NonNull
	public final HashSet<TimestampedVastError> vastErrors;
	@NonNull
	public final AdapterLoadResult[] providerResults;

	public AdLoadResult(boolean adDidLoad, long startTime, long duration, @Nullable FuseCheckAdError error,
			@NonNull HashSet<TimestampedVastError> vastErrors, AdapterLoadResult... adapterLoadResults) {
		this.adDidLoad = adDidLoad;
		this.startTime = startTime;
		this.duration = duration;
		this.error = error;
		this.vastErrors = vastErrors;
		// A null varargs array becomes an empty one, so equals() and toString() can loop over
		// providerResults without a null check.
		providerResults = adapterLoadResults == null ? new AdapterLoadResult[] {} : adapterLoadResults;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof AdLoadResult) {
			result = true;
			AdLoadResult alr = (AdLoadResult)o;
			// The error is matched by reference (==), and startTime and duration are not compared,
			// so two results that differ only in timing are equal. Arrays.equals compares the
			// provider entries pair by pair through AdapterLoadResult.equals.
			result &= (adDidLoad == alr.adDidLoad && error == alr.error && Arrays.equals(providerResults, alr.providerResults));
			result &= vastErrors.equals(alr.vastErrors);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Result: ");
		if (adDidLoad) {
			sb.append("Cached ");
		} else {
			sb.append("Failed to Load with error: ").append(error).append(" ");
		}
		sb.append("\nVast Errors: " + vastErrors);
		sb.append("\n[\n");
		for (AdapterLoadResult alr : providerResults) {
			sb.append(alr.toString()).append("\n");
		}
		sb.append("]");
		return sb.toString();
	}
}
