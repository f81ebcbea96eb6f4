/*
 * Holds an in-app message made of six display strings and its display rules. createFromValues
 * parses a string map and returns null unless the id is non-negative and each of the six strings
 * passes the StringUtil.isNullOrEmpty check. shouldBeShown decides visibility from a view count
 * and a shown count that the caller supplies. getShownCountKey and getSkippedCountKey build per-id
 * keys under which callers can keep those counts.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

/**
 * Message with a title, a body and action buttons
 */
public class Message {
	public final int id;
	public final boolean sticky;
	/**
	 * Threshold that viewCount must reach in shouldBeShown before a non-sticky message appears.
	 */
	public final int showOnView;
	public final boolean isUrl;
	public final boolean mandatory;
	public final boolean upgrade;
	/**
	 * Exclusive upper bound on messagesShown for non-sticky messages; a value of 0 means a
	 * non-sticky message is never shown.
	 */
	public final int maxViews;
	/**
	 * The constructor does not check these non-null strings; only createFromValues rejects null or
	 * empty values before constructing.
	 */
	@NonNull
	public final String title;
	@NonNull
	public final String body;
	@NonNull
	public final String cancelTitle;
	@NonNull
	public final String action;
	@NonNull
	public final String actionTitle;
	@NonNull
	public final String okTitle;

    public Message(final int id, final boolean sticky, final int showOnView, final boolean isUrl,
                    final boolean mandatory, final boolean upgrade, final int maxViews,
                    @NonNull final String title, @NonNull final String body,
                    @NonNull final String cancelTitle, @NonNull final String action,
                    @NonNull final String actionTitle, @NonNull final String okTitle) {
		this.id = id;
		this.sticky = sticky;
		this.showOnView = showOnView;
		this.isUrl = isUrl;
		this.mandatory = mandatory;
		this.upgrade = upgrade;
		this.maxViews = maxViews;
		this.title = title;
		this.body = body;
		this.cancelTitle = cancelTitle;
		this.action = action;
		this.actionTitle = actionTitle;
		this.okTitle = okTitle;
	}

	/**
	 * Create message if data has necessary fields
	 * @param map values
	 * @return message, or null if invalid
	 */
	@Nullable
	public static Message createFromValues(final HashMap<String, String> map) {
		final HashMapCaster caster = new HashMapCaster(map);
		// -1 is passed as the default so that it fails the id < 0 check below.
		final int id = caster.getInt("id", -1);
		final String title = caster.get("title");
		final String body = caster.get("body");
		final String cancelTitle = caster.get("cancel_title");
		final String action = caster.get("action");
		final String actionTitle = caster.get("action_title");
		final String okTitle = caster.get("ok_title");

		// The first failing check short-circuits to null. The six flag and count fields (sticky,
		// show_on_view, is_url, mandatory, upgrade, max_views) are read only once validation
		// passes, and they are not checked themselves.
		return id < 0
			|| StringUtil.isNullOrEmpty(title)
			|| StringUtil.isNullOrEmpty(body)
			|| StringUtil.isNullOrEmpty(cancelTitle)
			|| StringUtil.isNullOrEmpty(action)
			|| StringUtil.isNullOrEmpty(actionTitle)
			|| StringUtil.isNullOrEmpty(okTitle)
				? null
				: new Message(
						id,
						caster.getBool("sticky"),
						caster.getInt("show_on_view"),
						caster.getBool("is_url"),
						caster.getBool("mandatory"),
						caster.getBool("upgrade"),
						caster.getInt("max_views"),
						title,
						body,
						cancelTitle,
						action,
						actionTitle,
						okTitle
					);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Message message = (Message) o;

		// Every field is compared, and hashCode mixes the same fields, so equal messages hash
		// alike.
		if (id != message.id) return false;
		if (sticky != message.sticky) return false;
		if (showOnView != message.showOnView) return false;
		if (isUrl != message.isUrl) return false;
		if (mandatory != message.mandatory) return false;
		if (upgrade != message.upgrade) return false;
		if (maxViews != message.maxViews) return false;
		if (!title.equals(message.title)) return false;
		if (!body.equals(message.body)) return false;
		if (!cancelTitle.equals(message.cancelTitle)) return false;
		if (!action.equals(message.action)) return false;
		if (!actionTitle.equals(message.actionTitle)) return false;
		return okTitle.equals(message.okTitle);
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + (sticky ? 1 : 0);
		result = 31 * result + showOnView;
		result = 31 * result + (isUrl ? 1 : 0);
		result = 31 * result + (mandatory ? 1 : 0);
		result = 31 * result + (upgrade ? 1 : 0);
		result = 31 * result + maxViews;
		result = 31 * result + title.hashCode();
		result = 31 * result + body.hashCode();
		result = 31 * result + cancelTitle.hashCode();
		result = 31 * result + action.hashCode();
		result = 31 * result + actionTitle.hashCode();
		result = 31 * result + okTitle.hashCode();
		return result;
	}

	public int getID() {
		return this.id;
	}

	public String getShownCountKey() {
		// The id makes the key unique per message: id 7 gives "MESSAGE_SHOWN_COUNT_7", so messages
		// with different ids keep separate counters.
		return "MESSAGE_SHOWN_COUNT_" + this.id;
	}

	public String getSkippedCountKey() {
		// Built the same way as the shown key but with a different prefix, so the two counters for
		// one id never share a key.
		return "MESSAGE_SKIPPED_COUNT_" + this.id;
	}

	/**
	 * Calculate whether or not the message should be shown.
	 * If the message is sticky, it should always be shown.
	 * Otherwise it is shown once the view count reaches showOnView,
	 * as long as it has been shown fewer than maxViews times.
	 *
	 * @param messagesShown number of times the message was shown
	 * @param viewCount     view count compared against showOnView
	 * @return is the message ready to be shown?
	 */
	public boolean shouldBeShown(final int messagesShown, final int viewCount) {
		// A sticky message is shown whatever the counts are, even after maxViews is reached.
		boolean shouldShow = (this.sticky);

		if (!shouldShow) {
			// Worked through with showOnView 3 and maxViews 2: viewCount 2 gives false; viewCount
			// 3 with 1 shown gives true; viewCount 5 with 2 shown gives false.
			if (viewCount < this.showOnView) {
				shouldShow = false;
			} else if (messagesShown >= this.maxViews) {
				shouldShow = false;
			} else {
				shouldShow = true;
			}
		}

		return shouldShow;
	}

	@Override
	public String toString() {
		// Every field is printed, with the string fields wrapped in single quotes.
		final StringBuffer sb = new StringBuffer("Message{");
		sb.append("id=").append(id);
		sb.append(", sticky=").append(sticky);
		sb.append(", showOnView=").append(showOnView);
		sb.append(", isUrl=").append(isUrl);
		sb.append(", mandatory=").append(mandatory);
		sb.append(", upgrade=").append(upgrade);
		sb.append(", maxViews=").append(maxViews);
		sb.append(", title='").append(title).append('\'');
		sb.append(", body='").append(body).append('\'');
		sb.append(", cancelTitle='").append(cancelTitle).append('\'');
		sb.append(", action='").append(action).append('\'');
		sb.append(", actionTitle='").append(actionTitle).append('\'');
		sb.append(", okTitle='").append(okTitle).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
