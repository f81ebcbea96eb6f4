/*
 * Drives one ad display from start to outcome. display launches a container activity, and the
 * container calls back when it resumes and when it is destroyed. The request then shows an
 * optional preroll, the adapter's ad and an optional postroll, in that order. Every callback
 * appends a timed event to a shared list. finish packs those events, the start time and any offer
 * into an outcome for the handler at most once. The request reaches the container through a static
 * field, and the container is held only weakly, so callbacks that arrive after it is gone do no
 * screen work.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdDisplayOutcome.Event;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives the adapter's display callbacks through the listener it implements, and also takes
 * container, preroll, postroll and offer callbacks.
 */
public class AdDisplayRequest implements AdAdapter.DisplayListener
{
    /**
     * Event names stored in the events list; hasEvent matches them with equals, so
     * onContainerDestroyed depends on these exact values.
     */
    public static final String ADAPTER_DISPLAY_REQUESTED = "adapter_display_requested";
    public static final String AD_ABORTED = "ad_aborted";
    public static final String AD_CLICKED = "ad_clicked";
    public static final String AD_CLOSED = "ad_closed";
    public static final String AD_COMPLETED = "ad_completed";
    public static final String AD_DISPLAYED = "ad_displayed";
    public static final String AD_FAILED_TO_DISPLAY = "ad_failed_to_display";
    public static final String AD_SKIPPED = "ad_skipped";
    public static final String CONTAINER_STARTED = "container_started";
    public static final String DISPLAY_REQUEST_STARTED = "started";
    public static final String OFFER_ACCEPTED = "offer_accepted";
    public static final String OFFER_DISPLAYED = "offer_displayed";
    public static final String OFFER_REJECTED = "offer_rejected";
    public static final String POSTROLL_CLOSED = "postroll_closed";
    public static final String POSTROLL_SHOWN = "postroll_shown";
    public static final String PREROLL_ACCEPTED = "preroll_accepted";
    public static final String PREROLL_REJECTED = "preroll_rejected";
    public static final String PREROLL_SHOWN = "preroll_shown";
    public static final String REWARD_EARNED = "reward_earned";
    public static final String VAST_ERROR = "vast_error";
    public static final String VAST_PROGRESS = "vast_progress";
    public static final String VAST_REPLAY = "vast_replay";
    public static final String VAST_SKIP = "vast_skip";
    /**
     * Static handoff read by ContainerActivity in onCreate; display overwrites it each time a
     * request starts.
     */
    public static AdDisplayRequest activeAdDisplayRequest;
    /**
     * Caller-supplied time taken in display and passed into the outcome; it is separate from
     * mRequestStartTime, which is taken at construction.
     */
    private long startTime;
    /**
     * Guards display, so a second call neither restarts the timer nor launches another container.
     */
    private boolean started;

    @Nullable
    private final Integer mContainerBackgroundColor;
    @NonNull
    private DurationTimer mDurationTimer;
    @NonNull
    private ArrayList<Event> mEvents;
    @NonNull
    private AdDisplayHandler mHandler;
    /**
     * When true, MRAID URLs go to the handler instead of being opened by the container.
     */
    private boolean mManuallyHandleMRaidClicks;

    @Nullable
    Offer mOffer;
    @NonNull
    private final AdAdapter mAdAdapter;
    @NonNull
    private final AdZone mAdZone;
    @NonNull
    private final Date mRequestStartTime;
    /**
     * Set by finish, so the outcome is delivered and the container is closed only once.
     */
    private boolean isFinished;
    @Nullable
    private final Postroll mPostroll;
    @Nullable
    private final Preroll mPreroll;
    /**
     * Becomes true only in onRewardedVideoCompleted; onAdClosed shows the postroll only when it is
     * set.
     */
    private boolean shouldShowPostroll;
    @NonNull
    private WeakReference<ContainerActivity> mContainerActivity;
    @NonNull
    private final SimpleUrlPoker mUrlPoker;

    public AdDisplayRequest(@NonNull AdAdapter adAdapter, @NonNull AdZone adZone,
                            @NonNull DurationTimer durationTimer,
                            @Nullable Preroll preroll, @Nullable Postroll postroll,
                            boolean manuallyHandleMRaidClicks, @Nullable Integer containerBackgroundColor,
                            @NonNull SimpleUrlPoker urlPoker, @NonNull ArrayList<Event> events,
                            @NonNull AdDisplayHandler handler)
    {
        started = false;
        shouldShowPostroll = false;
        mContainerActivity = new WeakReference<>(null);
        mAdAdapter = adAdapter;
        mAdZone = adZone;
        mDurationTimer = durationTimer;
        mRequestStartTime = new Date();
        mHandler = handler;
        mPreroll = preroll;
        mPostroll = postroll;
        mEvents = events;
        mOffer = null;
        mManuallyHandleMRaidClicks = manuallyHandleMRaidClicks;
        mUrlPoker = urlPoker;
        isFinished = false;
        mContainerBackgroundColor = containerBackgroundColor;
    }
    
    /**
     * Each event carries the milliseconds since mDurationTimer.start(); a timer started at 10000
     * and an event at 12500 give 2500. Before display starts the timer, the value is the full
     * epoch time, because the timer starts at 0.
     */
    private void addEvent(@NonNull String event)
    {
        mEvents.add(new Event(mDurationTimer.getCurrentDuration(), event, null, null));
    }

    private void addEvent(@NonNull String event, @Nullable AdDisplayError eventData)
    {
        mEvents.add(new Event(mDurationTimer.getCurrentDuration(), event, eventData, null));
    }

    private void addEvent(@NonNull String event, @Nullable Integer value)
    {
        mEvents.add(new Event(mDurationTimer.getCurrentDuration(), event, null, value));
    }
    
    /**
     * Builds the outcome from the events so far, tells the handler, lets the adapter resume, then
     * closes the container if it is still alive. Later calls return at once, so racing callbacks,
     * such as a display failure followed by the container being destroyed, deliver a single
     * outcome.
     */
    private void finish()
    {
        if (!isFinished)
        {
            isFinished = true;
            AdDisplayOutcome outcome = new AdDisplayOutcome(startTime, mOffer, mAdAdapter, mEvents);
            mHandler.onAdDisplayFinished(this, outcome);
            mAdAdapter.resumedAfterAdDisplay();
            ContainerActivity containerActivity = mContainerActivity.get();
            if (containerActivity != null)
            {
                containerActivity.finish();
            }
        }
    }

    /**
     * Linear scan by string equality; onContainerDestroyed uses it to tell whether a preroll was
     * answered.
     */
    private boolean hasEvent(String event)
    {
        for (Event displayEvent : mEvents)
        {
            if (displayEvent.event.equals(event))
            {
                return true;
            }
        }
        return false;
    }

    public void abort()
    {
        addEvent(AD_ABORTED);
        finish();
    }

    /**
     * Only the first call does anything. It records the start time, starts the event timer,
     * publishes this request through the static field and launches ContainerActivity with request
     * code 0. The color extra is added only when a color was given; otherwise the container uses
     * its own default.
     */
    public void display(@NonNull Activity currentActivity, long currentTime)
    {
        if (!started)
        {
            startTime = currentTime;
            started = true;
            mDurationTimer.start();
            addEvent(DISPLAY_REQUEST_STARTED);
            activeAdDisplayRequest = this;
            Intent intent = new Intent(currentActivity, ContainerActivity.class);
            if (mContainerBackgroundColor != null)
            {
                intent.putExtra(ContainerActivity.BACKGROUND_COLOR, mContainerBackgroundColor);
            }
            currentActivity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Logged before the adapter is called, so this event comes before any event the adapter
     * reports back.
     */
    void displayAdapter(@NonNull Activity activity)
    {
        addEvent(ADAPTER_DISPLAY_REQUESTED);
        mAdAdapter.display(mAdZone, activity, this);
    }

    /**
     * Returns whether a preroll was shown; false tells the caller to go straight to the ad.
     */
    boolean displayPreroll(Activity activity)
    {
        boolean displayed = false;
        if (mPreroll != null)
        {
            displayed = true;
            addEvent(PREROLL_SHOWN);
            mPreroll.display(activity, this);
        }
        return displayed;
    }

    /**
     * Equality covers only the handler, adapter, zone, preroll and postroll; events, timing and
     * state flags are ignored. A null preroll or postroll equals only null.
     */
    public boolean equals(Object o)
    {
        boolean prerollEquals = true;
        boolean result = false;
        if (this != o)
        {
            if (o != null && getClass() == o.getClass())
            {
                AdDisplayRequest that = (AdDisplayRequest)o;
                if (mHandler.equals(that.mHandler) && mAdAdapter.equals(that.mAdAdapter) && mAdZone.equals(that.mAdZone))
                {
                    if (mPreroll != null)
                    {
                        prerollEquals = mPreroll.equals(that.mPreroll);
                    }
                    else if (that.mPreroll != null)
                    {
                        prerollEquals = false;
                    }
                    if (prerollEquals)
                    {
                        if (mPostroll != null)
                        {
                            result = mPostroll.equals(that.mPostroll);
                        }
                        else if (that.mPostroll == null)
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                }
            }
        }
        else
        {
            result = true;
        }
        return result;
    }

    @NonNull
    public AdZone getAdZone()
    {
        return mAdZone;
    }

    /**
     * Measured from construction, not from display, so it includes any wait before display is
     * called.
     */
    public long getRequestDurationInMS()
    {
        return new Date().getTime() - mRequestStartTime.getTime();
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Combines the same five fields as equals with a multiplier of 31, using 0 for a missing
     * preroll or postroll, so equal requests hash alike.
     */
    public int hashCode()
    {
        int result = mHandler.hashCode();
        return (((((result * 31) + mAdAdapter.hashCode()) * 31 + mAdZone.hashCode()) * 31) + (mPreroll != null ? mPreroll.hashCode() : 0)) * 31 + (mPostroll != null ? mPostroll.hashCode() : 0);
    }
    

    public void onAdClicked(AdAdapter adapter)
    {
        addEvent(AD_CLICKED);
    }

    /**
     * With a live container, the postroll is shown only if one exists and a reward was earned;
     * otherwise the request finishes. If the container is already gone, only the event is logged
     * and the request is not finished here.
     */
    public void onAdClosed(AdAdapter adapter)
    {
        addEvent(AD_CLOSED);
        ContainerActivity containerActivity = mContainerActivity.get();
        if (containerActivity != null)
        {
            if (mPostroll != null && shouldShowPostroll)
            {
                addEvent(POSTROLL_SHOWN);
                mPostroll.display(containerActivity, this);
            }
            else
            {
                finish();
            }
        }
    }

    public void onAdCompleted(AdAdapter adapter)
    {
        addEvent(AD_COMPLETED);
    }

    /**
     * Besides logging, tells the handler the adapter's id and media type once the ad is on screen.
     */
    public void onAdDisplayed(AdAdapter adapter)
    {
        addEvent(AD_DISPLAYED);
        mHandler.onAdDidDisplay(this, adapter.getID(), adapter.getMediaType());
    }

    /**
     * A display failure ends the request at once, with no postroll.
     */
    public void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError error)
    {
        addEvent(AD_FAILED_TO_DISPLAY, error);
        finish();
    }

    public void onAdSkipped(AdAdapter adapter)
    {
        addEvent(AD_SKIPPED);
    }

    /**
     * Acts only when a different container instance resumes. A re-resume of the same instance, for
     * example after returning from a link opened by openUrl, is ignored, so the preroll or ad is
     * not shown again.
     */
    public void onContainerActivityResumed(@NonNull ContainerActivity containerActivity)
    {
        if (!containerActivity.equals(mContainerActivity.get()))
        {
            // Stored before anything is shown, because the preroll, ad and postroll callbacks
            // reach the container through this reference.
            mContainerActivity = new WeakReference<>(containerActivity);
            addEvent(CONTAINER_STARTED);
            if (!displayPreroll(containerActivity))
            {
                displayAdapter(containerActivity);
            }
        }
    }

    /**
     * An unanswered preroll counts as a rejection and ends the request. Otherwise a request that
     * is still open is logged as skipped and closed, then finished.
     */
    public void onContainerDestroyed()
    {
        if (hasEvent(PREROLL_SHOWN) && !hasEvent(PREROLL_ACCEPTED) && !hasEvent(PREROLL_REJECTED))
        {
            addEvent(PREROLL_REJECTED);
            finish();
        }
        else if (!isFinished)
        {
            addEvent(AD_SKIPPED);
            addEvent(AD_CLOSED);
            finish();
        }
    }

    public void onOfferAccepted()
    {
        addEvent(OFFER_ACCEPTED);
    }

    /**
     * Kept so finish can put the offer in the outcome; a later offer replaces an earlier one.
     */
    public void onOfferDisplayed(Offer offer)
    {
        mOffer = offer;
        addEvent(OFFER_DISPLAYED);
    }

    public void onOfferRejected()
    {
        addEvent(OFFER_REJECTED);
    }

    /**
     * In manual mode the handler gets the URL; otherwise the container opens it, and nothing
     * happens if the container is gone.
     */
    public void onOpenMRaidUrl(@NonNull String url)
    {
        if (!mManuallyHandleMRaidClicks)
        {
            ContainerActivity containerActivity = mContainerActivity.get();
            if (containerActivity != null)
            {
                containerActivity.openUrl(url);
            }
        }
        else
        {
            mHandler.reportUrlToOpen(url);
        }
    }

    public void onPostrollClosed()
    {
        addEvent(POSTROLL_CLOSED);
        finish();
    }

    /**
     * With no live container the answer is dropped: no event is logged and the request is not
     * finished. Acceptance moves on to the ad, and rejection ends the request.
     */
    public void onPrerollClosed(boolean userAccepted)
    {
        ContainerActivity containerActivity = mContainerActivity.get();
        if (containerActivity != null)
        {
            if (userAccepted)
            {
                addEvent(PREROLL_ACCEPTED);
                displayAdapter(containerActivity);
            }
            else
            {
                addEvent(PREROLL_REJECTED);
                finish();
            }
        }
    }

    /**
     * Marks the reward, so onAdClosed will show the postroll.
     */
    public void onRewardedVideoCompleted(AdAdapter adapter)
    {
        shouldShowPostroll = true;
        addEvent(REWARD_EARNED);
    }

    /**
     * The error code is kept as the event's integer value; onVastProgress stores its percentage
     * the same way, for example 50 at the halfway point.
     */
    public void onVastError(AdAdapter adapter, int errorCode)
    {
        addEvent(VAST_ERROR, errorCode);
    }

    public void onVastProgress(AdAdapter adapter, int percentDone)
    {
        addEvent(VAST_PROGRESS, percentDone);
    }

    public void onVastReplay(AdAdapter adapter)
    {
        addEvent(VAST_REPLAY);
    }

    public void onVastSkip(AdAdapter adapter)
    {
        addEvent(VAST_SKIP);
    }

    /**
     * The call returns at once, and no result comes back.
     */
    public void sendRequestToBeacon(@NonNull String urlToPoke)
    {
        mUrlPoker.pokeUrl(urlToPoke);
    }

    /**
     * Each request gets a fresh timer, event list and URL poker, so requests never share events or
     * timing.
     */
    public static class Factory
    {
        @NonNull
        private PostRollFactory mPostrollFactory;
        @NonNull
        private PrerollFactory mPrerollFactory;

        public Factory(@NonNull PrerollFactory prerollFactory, @NonNull PostRollFactory postRollFactory)
        {
            mPrerollFactory = prerollFactory;
            mPostrollFactory = postRollFactory;
        }

        @NonNull
        public AdDisplayRequest create(@NonNull AdAdapter adAdapter, @NonNull AdZone adZone, boolean prerollEnabled,
                                       @NonNull String prerollMessage, @NonNull String prerollButton,
                                       boolean postrollEnabled, @NonNull String postrollButton,
                                       boolean manuallyHandleMRaidClicks, @Nullable Integer containerBackgroundColor,
                                       @NonNull AdDisplayHandler handler)
        {
            // A preroll or postroll exists only if it is enabled here and the zone's rewarded
            // object supplies content; the factories return null otherwise, including for a null
            // rewardedObject.
            Preroll preroll = prerollEnabled ? mPrerollFactory.create(adZone.rewardedObject, prerollMessage, prerollButton) : null;
            Postroll postroll = postrollEnabled ? mPostrollFactory.create(adZone.rewardedObject, postrollButton) : null;
            return new AdDisplayRequest(adAdapter, adZone, new DurationTimer(), preroll, postroll,
                    manuallyHandleMRaidClicks, containerBackgroundColor, new SimpleUrlPoker(),
                                        new ArrayList<Event>(), handler);
        }
    }

    /**
     * Sends a GET to a URL on a background AsyncTask and discards the response.
     */
    public static class SimpleUrlPoker
    {
        public void pokeUrl(@NonNull String urlToPoke)
        {
            new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void[] params)
                {
                    try
                    {
                        // A malformed URL is also an IOException, so it is ignored like a network
                        // failure.
                        HttpURLConnection conn = (HttpURLConnection)new URL(urlToPoke).openConnection();
                        conn.setAllowUserInteraction(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestMethod("GET");
                        // The connection attempt gives up after 15000 ms.
                        conn.setConnectTimeout(15000);
                        conn.connect();
                        // Reading the response code makes the request actually go out and complete
                        // before the connection is closed.
                        conn.getResponseCode();
                        conn.disconnect();
                    }
                    catch (IOException e)
                    {
                    }
                    return null;
                }
            }.execute(new Void[0]);
        }
    }
}
