/*
 * Guards and launches ad displays for one activity, letting at most one request run at a time.
 * displayAd checks, in order, the request in flight, whether the zone is enabled, the frequency
 * cap and whether an adapter is available. It then reads the caller's option map, builds a request
 * through the factory and starts it. The running request calls back into onAdDidDisplay,
 * reportUrlToOpen and onAdDisplayFinished, which pass events on to the single Listener.
 * onAdDisplayFinished also clears mCurrentDisplay, the only state that blocks further displays.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.TimestampProvider;

import java.util.HashMap;

public class AdDisplayHandler {

	public final static String DEFAULT_PREROLL_ACCEPT = "Yes please!";
	public final static String DEFAULT_PREROLL_REJECT = "No thanks";
	public final static String DEFAULT_POSTROLL_CONTINUE = "Continue";

	private final static String TAG = "AdDisplayHandler";

	/**
	 * A request younger than this blocks new displays; an older one is treated as stuck and
	 * replaced.
	 */
	public final static long DISPLAY_REQUEST_CONSIDERED_DEAD_MS = 60000L;

	@NonNull
	private final AdAdapterCollection mAdAdapterCollection;

	@NonNull
	private final Activity mActivity;

	@NonNull
	private final AdDisplayRequest.Factory mAdDisplayRequestFactory;

	/**
	 * The request last created by displayAd; it is set just before display starts and nulled only
	 * by onAdDisplayFinished.
	 */
	@Nullable
	private AdDisplayRequest mCurrentDisplay;

	@Nullable
	private AdDisplayHandler.Listener mListener;

	@NonNull
	private final TimestampProvider mTimestampProvider;

	@NonNull
	private final FrequencyCapper mFrequencyCapper;

	public AdDisplayHandler(
			@NonNull Activity activity,
			@NonNull AdAdapterCollection adAdapterCollection,
			@NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
			@NonNull TimestampProvider timestampProvider) {
		this(activity, adAdapterCollection, adDisplayRequestFactory, timestampProvider, new FrequencyCapper());
	}

	public AdDisplayHandler(
			@NonNull Activity activity,
			@NonNull AdAdapterCollection adAdapterCollection,
			@NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
			@NonNull TimestampProvider timestampProvider,
			@NonNull FrequencyCapper frequencyCapper) {

		mActivity = activity;
		mAdAdapterCollection = adAdapterCollection;
		mAdDisplayRequestFactory = adDisplayRequestFactory;
		mTimestampProvider = timestampProvider;
		mFrequencyCapper = frequencyCapper;
	}

	/**
	 * Valid while younger than the dead threshold: with a start time of 1000 it holds until the
	 * clock reads 61000, so isCurrentlyDisplaying turns false after that even if no finish
	 * callback came.
	 */
	private boolean isCurrentDisplayValid() {
		return mCurrentDisplay != null && (mTimestampProvider.get() < mCurrentDisplay.getStartTime() + DISPLAY_REQUEST_CONSIDERED_DEAD_MS);
	}

	public void displayAd(@NonNull AdZone adZone, @Nullable HashMap<String, String> options) {

		// check that we're not already displaying an ad and that the last display request isn't older than DISPLAY_REQUEST_CONSIDERED_DEAD_MS
		if (mCurrentDisplay != null) {
			if (isCurrentDisplayValid()) {
				FuseLog.public_w(TAG, "Tried to display an ad while another display request is active, ignoring");
				return; // do not proceed
			} else {
				// The stale request is aborted here, but the field keeps pointing at it until a
				// new request is created further down.
				FuseLog.public_w(TAG, "Tried to display an ad while another display request is active. " +
						"However the request is older than " + DISPLAY_REQUEST_CONSIDERED_DEAD_MS + " ms.\n" +
						"This could be caused by a singleTask activity in your app or incorrect SDK integration.\n" +
						"Proceeding with showing a new ad.");

				// dispose of old one and proceed
				mCurrentDisplay.abort();
			}
		}

		if (!adZone.getEnabled()) {
			if (mListener != null) {
				mListener.onAdDisplayFinished(adZone, new AdDisplayOutcome(mTimestampProvider.get(), new AdDisplayOutcome.Event(0, AdDisplayRequest.AD_FAILED_TO_DISPLAY, AdDisplayError.ZoneDisabled)));
			}
			return; // do not proceed
		}
		// check frequency
		if (!mFrequencyCapper.shouldDisplayBasedOnFrequency(adZone)) {
			// A capped display returns with no listener callback, unlike the disabled and
			// not-loaded cases.
			FuseLog.i(TAG, "Ad display blocked due to frequency cap");
			return; // do not proceed
		}

		// find a viable ad adapter
		final AdAdapter adAdapter = mAdAdapterCollection.getTopAvailableAdapterForZone(adZone);
		// The frequency counter has already advanced by now, so a zone with no available adapter
		// still uses up its turn.
		if (adAdapter == null) {
			if (mListener != null) {
				mListener.onAdDisplayFinished(adZone, new AdDisplayOutcome(mTimestampProvider.get(), new AdDisplayOutcome.Event(0, AdDisplayRequest.AD_FAILED_TO_DISPLAY, AdDisplayError.ZoneNotLoaded)));
			}
			return; // do not proceed
		}

		final boolean showPreroll;
		final String prerollYesBtnTxt;
		final String prerollNoBtnTxt;
		final String postrollContinueBtnTxt;
		final boolean showPostroll;
		boolean handleAdUrl = false;
		Integer containerBackgroundColor = null;
		// Missing keys fall back: parseBoolean(null) is false, and absent pre-roll or post-roll
		// flags count as true, while any value other than a case-insensitive "true" turns them
		// off.
		if (options != null) {
			handleAdUrl = Boolean.parseBoolean(options.get("FuseSDKOption_HandleAdURLs"));

			prerollYesBtnTxt = options.get("FuseRewardedOptionKey_PreRollYesButtonText");
			prerollNoBtnTxt = options.get("FuseRewardedOptionKey_PreRollNoButtonText");
			postrollContinueBtnTxt = options.get("FuseRewardedOptionKey_PostRollContinueButtonText");

			String showPre = options.get("FuseRewardedAdOptionKey_ShowPreRoll");
			showPreroll = (showPre == null || showPre.equalsIgnoreCase("true"));

			String showPost = options.get("FuseRewardedAdOptionKey_ShowPostRoll");
			showPostroll = (showPost == null || showPost.equalsIgnoreCase("true"));
		} else {
			prerollYesBtnTxt = null;
			prerollNoBtnTxt = null;
			postrollContinueBtnTxt = null;
			showPreroll = true;
			showPostroll = true;
		}

		String yesText = (prerollYesBtnTxt != null) ? prerollYesBtnTxt : DEFAULT_PREROLL_ACCEPT;
		String noText = (prerollNoBtnTxt != null) ? prerollNoBtnTxt : DEFAULT_PREROLL_REJECT;
		String continueText = (postrollContinueBtnTxt != null) ? postrollContinueBtnTxt : DEFAULT_POSTROLL_CONTINUE;

		// Pre-roll and post-roll screens are requested only for rewarded adapters; for any other
		// adapter both flags are false, whatever the options say.
		boolean needRewardDecisions = adAdapter.isRewarded();

		if (options != null) {
			try {
				// Integer.parseInt accepts only a decimal string such as "-16777216"; a missing
				// key means parseInt(null), which throws NumberFormatException and leaves the
				// color null.
				containerBackgroundColor = Integer.parseInt(options.get("FuseSDKOption_ContainerBackgroundColor"));
			} catch (NumberFormatException e) {
				containerBackgroundColor = null;
			}
		}

		// Passing this makes the handler the target of the new request's callbacks.
		mCurrentDisplay = mAdDisplayRequestFactory.create(
				adAdapter,
				adZone,
				needRewardDecisions && showPreroll,
				yesText,
				noText,
				needRewardDecisions && showPostroll,
				continueText,
				handleAdUrl,
				containerBackgroundColor,
				this);

		mCurrentDisplay.display(mActivity, mTimestampProvider.get());
	}

	public boolean isCurrentlyDisplaying() {
		return isCurrentDisplayValid();
	}

	public void onAdDidDisplay(@NonNull AdDisplayRequest adDisplayRequest, int adapterId, int mediaType) {
		// Callbacks from a request that has since been replaced are dropped here.
		if (adDisplayRequest == mCurrentDisplay) {
			if (mListener != null) {
				mListener.onAdDidDisplay(adapterId, mediaType);
			}
		}
	}

	public void onAdDisplayFinished(@NonNull AdDisplayRequest display, @NonNull AdDisplayOutcome outcome) {
		// The slot is cleared without comparing display to mCurrentDisplay, so any finishing
		// request frees the handler for the next displayAd.
		mCurrentDisplay = null;
		if (mListener != null) {
			mListener.onAdDisplayFinished(display.getAdZone(), outcome);
		}
	}

	public void reportUrlToOpen(@NonNull String url) {
		if (mListener != null) {
			mListener.reportUrlToOpen(url);
		}
	}

	public void setListener(@NonNull Listener listener) {
		mListener = listener;
	}

	public interface Listener {
		void onAdDidDisplay(int adapterId, int mediaType);

		void onAdDisplayFinished(
				@NonNull AdZone adZone,
				@NonNull AdDisplayOutcome outcome);

		void reportUrlToOpen(@NonNull String url);
	}

	/**
	 * Counts display attempts per zone so that one attempt in every frequency passes. The first
	 * attempt sets the counter to frequency itself, so it passes; with frequency 3 the counter
	 * runs 3, 4, 5, 6, and attempts one and four pass.
	 */
	public static class FrequencyCapper {
		@NonNull
		final HashMap<String, Integer> mFrequencyCounters = new HashMap<>();

		/* package */ boolean shouldDisplayBasedOnFrequency(@NonNull AdZone adZone) {
			// Counters are keyed by zone name, so zones sharing a name share one count.
			Integer counter = mFrequencyCounters.get(adZone.name);
			if (counter == null) {
				counter = adZone.frequency;
			} else {
				++counter;
			}
			mFrequencyCounters.put(adZone.name, counter);

			return counter % adZone.frequency == 0;
		}
	}
}
