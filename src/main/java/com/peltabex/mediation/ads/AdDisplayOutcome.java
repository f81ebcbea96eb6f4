/*
 * Records what happened during one ad display as an ordered list of named events, together with
 * its start time, offer and rendering adapter. The did* queries and the getters all scan that list
 * by event name, and findEvent picks the n-th match in insertion order. Equality and hashing
 * depend only on the events. Each Event compares by time and name alone, so outcomes whose errors,
 * contexts, offers or adapters differ can still be equal.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

import java.util.ArrayList;
import java.util.Collections;

public class AdDisplayOutcome {
	@NonNull
	public final ArrayList<Event> events;

	@Nullable
	private final Offer offer;

	@Nullable
	private final AdAdapter adAdapter;

	private final long startTime;

	/**
	 * The varargs are copied into a new list, so this outcome owns its events.
	 */
	public AdDisplayOutcome(long startTime, @Nullable Offer offer, @Nullable AdAdapter renderedAdapter, @NonNull Event... events) {
		ArrayList<Event> constructedEvents = new ArrayList<Event>();
		Collections.addAll(constructedEvents, events);
		this.events = constructedEvents;
		this.adAdapter = renderedAdapter;
		this.offer = offer;
		this.startTime = startTime;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show up
	 * here.
	 */
	public AdDisplayOutcome(long startTime, @Nullable Offer offer, @Nullable AdAdapter renderedAdapter, @NonNull ArrayList<Event> events) {
		this.adAdapter = renderedAdapter;
		this.events = events;
		this.offer = offer;
		this.startTime = startTime;
	}

	public AdDisplayOutcome(long startTime, @NonNull Event... events) {
		this(startTime, null, null, events);
	}

	@Nullable
	private Event findEvent(@NonNull String event) {
		return findEvent(event, 0);
	}

	@Nullable
	private Event findEvent(@NonNull String event, int index) {
		int idx = 0;
		for (Event e : events) {
			if (e.event.equals(event)) {
				if (idx == index) {
					return e;
				}

				++idx;
			}
		}
		return null;
	}

	private boolean hasEvent(@NonNull String event) {
		return findEvent(event) != null;
	}

	public boolean didAbortAd() {
		return hasEvent(AdDisplayRequest.AD_ABORTED);
	}

	public boolean didClickAd() {
		return hasEvent(AdDisplayRequest.AD_CLICKED);
	}

	/**
	 * True when no failure was logged and either a completion was logged or no skip was; an empty
	 * list counts as completed, and so does a skip followed by a completion.
	 */
	public boolean didCompleteAd() {
		return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && (hasEvent(AdDisplayRequest.AD_COMPLETED) || !hasEvent(AdDisplayRequest.AD_SKIPPED));
	}

	public boolean didEarnReward() {
		return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && hasEvent(AdDisplayRequest.REWARD_EARNED);
	}

	/**
	 * An ad counts as shown unless it failed or the viewer rejected the pre-roll.
	 */
	public boolean didShowAd() {
		return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && !hasEvent(AdDisplayRequest.PREROLL_REJECTED);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AdDisplayOutcome that = (AdDisplayOutcome)o;

		return events.equals(that.events);
	}

	@Nullable
	public Integer getAdapterId() {
		return adAdapter == null ? null : adAdapter.getID();
	}

	@Nullable
	public Integer getAdapterMediaType() {
		return adAdapter == null ? null : adAdapter.getMediaType();
	}

	@Nullable
	public Integer getAssetId() {
		return adAdapter != null ? adAdapter.getAssetId() : null;
	}

	@Nullable
	Integer getCampaignId() {
		return adAdapter != null ? adAdapter.getCampaignId() : null;
	}

	@Nullable
	public AdDisplayError getError() {
		// return the first error
		Event e = findEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY);
		// Null both when there is no failure and when the first failure carries no error.
		return e != null ? e.error : null;
	}

	public int getEventContext(String event, int index) {
		Event e = findEvent(event, index);
		// -1 stands for both a missing event and an event without a context.
		return e != null && e.context != null ? e.context : -1;
	}

	public int getEventCount(@NonNull String event) {
		int count = 0;
		for (Event e : events) {
			if (e.event.equals(event)) {
				++count;
			}
		}
		return count;
	}

	@Nullable
	public Long getEventTimestamp(@NonNull String event) {
		return getEventTimestamp(event, 0);
	}

	@Nullable
	public Long getEventTimestamp(@NonNull String event, int index) {
		Event e = findEvent(event, index);
		// The float time is truncated by the cast, so 12.7 becomes 12.
		return e == null ? null : (long)e.time;
	}

	@Nullable
	public Offer getOffer() {
		return offer;
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public int hashCode() {
		return events.hashCode();
	}

	@Override
	public String toString() {
		// Only the events are printed, each followed by a comma and a newline; start time, offer
		// and adapter are left out.
		StringBuffer buffer = new StringBuffer("AdDisplayOutcome{");
		buffer.append("events=[");
		for (Event event : events) {
			buffer.append("\t").append(event.toString()).append(",\n");
		}
		return buffer.append("]}").toString();
	}

	public boolean wasVideoAd() {
		return adAdapter != null && adAdapter.isVideo();
	}

	public static class Event {
		public final float time;

		@NonNull
		public final String event;

		@Nullable
		public final AdDisplayError error;

		@Nullable
		public final Integer context;

		public Event(float time, @NonNull String event) {
			this(time, event, null, null);
		}

		public Event(float time, @NonNull String event, @Nullable AdDisplayError error) {
			this(time, event, error, null);
		}

		public Event(float time, @NonNull String event, @Nullable AdDisplayError error, @Nullable Integer context) {
			this.time = time;
			this.event = event;
			this.error = error;
			this.context = context;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Event event1 = (Event)o;

			// Error and context are ignored, so two failures at the same time with different
			// errors are equal.
			return Float.compare(event1.time, time) == 0 && event.equals(event1.event);
		}

		@Override
		public int hashCode() {
			// Both +0.0f and -0.0f pass != as zero and hash to 0, which keeps the hash consistent
			// with equals.
			int result = (time != +0.0f ? Float.floatToIntBits(time) : 0);
			result = 31 * result + event.hashCode();
			return result;
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("Event{");
			sb.append("time=").append(time);
			sb.append(", event='").append(event).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}
}
