/*
 * Records one provider's part of a load: its id, whether it loaded, its start time relative to the
 * whole load, its duration and an optional error. AdLoadResult compares arrays of these through
 * equals(), which checks every field and matches the error by reference.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.Nullable;

public class AdapterLoadResult {
	public final int id;
	public final boolean didLoad;
	public final int relativeStartTime;
	public final int duration;
	@Nullable
	public final AdapterLoadError error;

	public AdapterLoadResult(int id, boolean didLoad, int relativeStartTime, int duration, @Nullable AdapterLoadError error) {
		this.id = id;
		this.didLoad = didLoad;
		this.relativeStartTime = relativeStartTime;
		this.duration = duration;
		this.error = error;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof AdapterLoadResult) {
			result = true;
			AdapterLoadResult alr = (AdapterLoadResult)o;
			result &= (id == alr.id && relativeStartTime == alr.relativeStartTime && didLoad == alr.didLoad &&
					duration == alr.duration && error == alr.error);
		}
		return result;
	}

	@Override
	public String toString() {
		// This produces one line such as "Provider id: 3 Cached Start time: 120 Duration: 40
		// Error: null", which AdLoadResult.toString() places between its brackets.
		StringBuilder sb = new StringBuilder("Provider id: ").append(id);
		if (didLoad) {
			sb.append(" Cached");
		} else {
			sb.append(" Did Not Load");
		}
		sb.append(" Start time: ").append(relativeStartTime);
		sb.append(" Duration: ").append(duration);
		sb.append(" Error: ").append(error);
		return sb.toString();
	}
}
