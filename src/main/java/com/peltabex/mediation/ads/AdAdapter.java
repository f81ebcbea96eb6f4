package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Container for running one ad network.  These exist in collections in the {@link AdAdapterCollection}
 * which controls when they are initialized, filled, loaded, and displayed
 */
public class AdAdapter implements NetworkWrapper.Listener {


  // private members
  private final AdAdapterConfig config;
  private final NetworkWrapper network;

  private final ActivityProvider activityProvider;
  private final int id;
  private final String tag;
  private final boolean trackFuseAdLoading;
  private final int mediaType;

  private final int preloadAdTimeout;
  private final int showAdTimeout;
  private final int otherLoadingTimeout;
  @Nullable
  public ExpiryTimer expiryTimer;
  @Nullable private HashMap<String, String> parameters;
  private int initDelay;
  // property flags
  private volatile boolean isExpired;
  private boolean fuseAdConsumed = false;
  private boolean mIsTablet = false;
  private boolean initialized = false;
  private Activity activity;
  // Listener objects
  @Nullable private LoadListener loadListener;
  @Nullable private DisplayListener displayListener;
  @Nullable private ExpiryListener expiryListener;
  @Nullable
  private DebugListener debugListener;


  // Forcefully overriding the default Constructor to protect it by default from
  // accidental usage
  AdAdapter() {
    // Leaves config, network, tag and activityProvider null and all timeouts at 1. Only the
    // package can call it.
    this.id = 1;
    this.config = null;
    this.network = null;
    this.tag = null;
    this.showAdTimeout = 1;
    this.preloadAdTimeout = 1;
    this.otherLoadingTimeout = 1;
    this.activityProvider = null;
    this.mediaType = 1;
    this.trackFuseAdLoading = false;
  }

  /**
   * Construct a new AdAdapter Container
   *
   * @param config     The ad adapter configuration object
   * @param network    The network associated with this configuration. Will be one of our wrapper
   *                   objects, not the actual sdk object
   * @param activityProvider provider for retrieving the current activity
   * @param expiryTimer callback handler for start/stopping expiry timers
   */
  public AdAdapter(@NonNull AdAdapterConfig config, @NonNull NetworkWrapper network,
      @NonNull ActivityProvider activityProvider, @NonNull ExpiryTimer expiryTimer) {
    this.activityProvider = activityProvider;
    this.id = config.id;
    this.config = config;
    // Reads this.config, so it must come after config is assigned. mIsTablet is still false here,
    // so "is_tablet" starts as "false".
    this.parameters = getBaseParameters();
    this.network = network;
    // The wrapper reports load, display and expiry events back through this adapter from the
    // moment it is constructed.
    this.network.setListener(this);
    this.tag = "AdAdapter-" + network.getName();
    this.trackFuseAdLoading = network.adAdapterShouldHandleExpiryAndConsumedState();
    this.showAdTimeout = config.showAdTimeout;
    this.preloadAdTimeout = config.preloadAdTimeout;
    this.otherLoadingTimeout = config.otherLoadingTimeout;
    this.mediaType = config.mediaType;
    this.expiryTimer = expiryTimer;
    // Links the timer back to this adapter so a fired expiry reaches onContentExpired. Without an
    // owner, startTimer fails when it logs.
    this.expiryTimer.setOwner(this);
    this.initDelay = config.initDelay;
    this.isExpired = false;
  }


  //region Getters

  /**
   * @return True if this adapter represents a video,
   * otherwise false.
   */
  public boolean isVideo() {
    return this.config.isVideo;
  }

  public boolean isRewarded() {
    return this.config.isRewarded;
  }

  public boolean isTablet() {
    return mIsTablet;
  }

  public void setIsTablet(boolean isTablet) {
    this.mIsTablet = isTablet;
    // Writes into the current map as well as the flag. updateParameters rebuilds from
    // getBaseParameters, which reads mIsTablet, so the value survives a parameter refresh.
    this.parameters.put("is_tablet", String.valueOf(isTablet));
  }


  public HashMap<String, String> getBaseParameters(){
    // Copies the config's network params so later puts and putAll never change the config's own
    // map.
    HashMap<String, String> baseParameters = new HashMap<String, String>(this.config.getNetworkParams());
    baseParameters.put("is_tablet", String.valueOf(isTablet()));
    return baseParameters;
  }

  /**
   * Gets the adapter's unique ID.
   */
  @Override
  public int getID() {
    return this.id;
  }

  /**
   * Gets the name of the network.
   */
  @NonNull
  public String getName() {
    return this.network.getName();
  }

  public boolean isExpired() {
    return isExpired;
  }

  /**
   * Check to see if the ad has been declared as consumed (shown to the user)
   */
  public boolean isConsumed() {
    // Consumed state counts only when this adapter handles expiry and consumed state itself.
    // Otherwise it always reports not consumed.
    if (this.trackFuseAdLoading == false) {
      return false;
    }
    return this.fuseAdConsumed;

  }

  public int getMediaType() { return this.mediaType; }

  /**
   * Check to see if an ad is available to display for the specified zone
   */
  public boolean isAdAvailable(@NonNull AdZone zone) {
    // Nothing is available before initNetwork has run, whatever the wrapper reports.
    if (this.initialized == false) {
      return false;
    }
    // Offer-based wrappers also need the zone's IAP and virtual-goods offers. An expired adapter
    // is never available.
    return this.network instanceof OfferBasedNetworkWrapper ? isExpired() == false && ((OfferBasedNetworkWrapper) this.network).isAdAvailable(zone.IAPOfferObject, zone.virtualGoodsOfferObject)
        : isExpired() == false && this.network.isAdAvailable();

  }

  public HashMap<String, String> getParameters() {
    return this.parameters;
  }

  @Nullable
  public Integer getCampaignId() {
    try {
      // A missing or non-numeric "campaign_id" gives null instead of throwing.
      String campaignId = this.parameters.get("campaign_id");
      if (campaignId != null) {
        return Integer.parseInt(campaignId);
      }
    } catch (Exception e) {
    }
    return null;
  }

  @Nullable
  public Integer getAssetId() {
    try {
      // A missing or non-numeric "asset_id" gives null instead of throwing.
      String assetId = this.parameters.get("asset_id");
      if (assetId != null) {
        return Integer.parseInt(assetId);
      }
    } catch (Exception e) {
    }
    return null;
  }

  @Nullable
  public String getSdkVersion() {
    return this.network.getSdkVersion();
  }

  public int getInitDelay() {
    return initDelay;
  }
  //endregion

  //region Setters

  public void setIsConsumed(boolean consumed) {
    this.fuseAdConsumed = consumed;
  }

  public void setDebugListener(@Nullable DebugListener debugListener) {
    this.debugListener = debugListener;
  }

  //endregion


  //region AdAdapter

  /**
   * Gets the proper timeout used for showing ads.  The caller is responsible for waiting until
   * the ad loads or the timeout is hit to stop waiting. This method will return one of
   * {@link #preloadAdTimeout}, {@link #otherLoadingTimeout}, or {@link #showAdTimeout}
   * based upon the passed in type parameter.
   *
   * @param reason Why we are requesting to load.
   * @return The timeout
   */
  public int getTimeoutForLoadReason(LoadReason reason) {
    // A null reason throws NullPointerException from the switch. Any reason other than Preload or
    // Show uses otherLoadingTimeout.
    switch (reason) {
      case Preload:
        return preloadAdTimeout;
      case Show:
        return showAdTimeout;
      default:
        return otherLoadingTimeout;
    }
  }

  /**
   * Initializes the wrapped network for the first time
   */
  public void initNetwork() {


    Activity activity = activityProvider.get();
    // This check comes before the initialized flag is set, so a call without an activity can be
    // retried later.
    if (activity == null) {
      // We can't init the ad if we don't have an activity
      FuseLog.w(tag, "Could not init as no valid activity found");
      return;
    }

    if (this.initialized == false) {
      // The flag is set before network.init, so a re-entrant or repeated call never initializes
      // twice. If init throws, it is not retried.
      this.initialized = true;

      if (this.debugListener != null) {
        this.debugListener.onAdapterWillInitialize(this);
      }
      this.network.init(activity, this.parameters);
      FuseLog.i(tag, "Initialized network " + getName() + " version:" + getSdkVersion());
    }
  }

  /**
   * Load an ad from the underlying ad network
   */
  public void load(@NonNull LoadListener listener, @NonNull AdZone zone) {
    // Initializes lazily, so adapters with a negative init delay are first initialized here.
    initNetwork();
    // The listener is stored before any early failure, so the failure callbacks below reach this
    // caller.
    this.loadListener = listener;
    Activity activity = activityProvider.get();

    if (activity == null) {
      // fail early rather than waiting for the load to time out
      this.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_ACTIVITY);
      return;
    }
    boolean loadingPurchasableProduct = this.network instanceof OfferBasedNetworkWrapper;

    // The checks run in a fixed order. Expiry comes first, and the consumed check is skipped for
    // offer-based wrappers, which may load again after display.
    if (isExpired()) {
      this.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
      FuseLog.d(tag, "Tried to load but ad parameters have expired");
    } else if (this.trackFuseAdLoading == true && this.fuseAdConsumed == true
        && loadingPurchasableProduct == false) {
      // check to ensure that we aren't trying to load a consumed ad
      this.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
      FuseLog.d(tag, "Tried to load but ad parameters have been consumed");
    } else if (loadingPurchasableProduct) {
      ((OfferBasedNetworkWrapper) this.network)
          .loadAd(activity, this.parameters, zone.IAPOfferObject,
              zone.virtualGoodsOfferObject);
    } else {
      this.network.loadAd(activity, this.parameters);
    }
  }

  /**
   * Displays an ad from this network.  Do not call this if the ad is not available.
   */
  public void display(@NonNull AdZone zone, @NonNull Activity activity, @NonNull
      DisplayListener displayListener) {
    // This runtime check backs up @NonNull, because annotations do not stop a null at runtime.
    if (displayListener == null) {
      throw new IllegalArgumentException("displayListener can not be null");
    }
    if (this.isAdAvailable(zone) == false) {
      displayListener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
      FuseLog.public_w(tag, "Display requested for network : " + this.network.toString() +
          " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
    } else {
      this.displayListener = displayListener;
      // The expiry timer stops before display, so content cannot be marked expired while it is on
      // screen.
      this.expiryTimer.stopTimer();
      this.network.setDisplayActivity(activity);
      this.network.displayAd();
      // The ad counts as consumed as soon as displayAd returns, before any displayed callback
      // arrives. Only updateParameters clears it.
      this.fuseAdConsumed = true;
    }
  }

  public void resumedAfterAdDisplay() {
    this.network.resumedAfterAdDisplay();
  }
  //endregion


  //region NetworkWrapper.Listener

  public boolean fuseAdNeedsNewParameters() {
    // A Fuse-internal wrapper that wants VAST content always asks for new parameters, even when
    // this adapter does not track expiry and consumed state.
    if (this.network instanceof NetworkWrapperFuseInternal) {
      if (((NetworkWrapperFuseInternal) this.network).getNeedsVastContent()) {
        return true;
      }
    }
    if (this.trackFuseAdLoading == false) {
      return false;
    }
    // Relies on expiry and consumed tracking being enabled only for NetworkWrapperFuseInternal.
    // Any other wrapper would throw ClassCastException here.
    NetworkWrapperFuseInternal networkAsFuseAd = (NetworkWrapperFuseInternal) this.network;
    // short circuit this if the network reports it is ready to display
    if (this.initialized == false || this.network.isAdAvailable() == false) {
      return isExpired() || this.isConsumed()
          || networkAsFuseAd.verifyParameters(this.parameters) == false;
    }
    // default behaviour
    return false;
  }

  @Override
  public void onAdLoaded() {
    FuseLog.v(tag, "Ad Cached");
    if (this.loadListener != null) {
      loadListener.onAdLoaded(this);
    }
  }

  @Override
  public void onAdFailedToLoad(AdapterLoadError error) {
    // Load failures raised by load() itself also arrive here, with the same listener handling as
    // network failures.
    FuseLog.v(tag, "Ad Failed To Load: " + error.name());
    if (this.loadListener != null) {
      loadListener.onAdFailedToLoad(this, error);
    }
  }

  @Override
  public void onVastError(int vastError) {
    FuseLog.v(tag, "Vast Error: " + vastError);
    // VAST errors go to both listeners, because they can happen while loading or while displaying.
    if (displayListener != null) {
      displayListener.onVastError(this, vastError);
    }
    if (loadListener != null) {
      loadListener.onVastError(this, vastError);
    }
  }

  @Override
  public void sendRequestToBeacon(@NonNull String beaconUrl) {
    FuseLog.v(tag, "Sending beacon: " + beaconUrl);
    if (this.displayListener != null) {
      this.displayListener.sendRequestToBeacon(beaconUrl);
    }
  }

  @Override
  public void onAdDisplayed() {
    FuseLog.v(tag, "Ad Displayed");
    if (this.displayListener != null) {
      displayListener.onAdDisplayed(this);
    }
  }

  @Override
  public void onRewardedVideoCompleted() {
    FuseLog.v(tag, "Ad Rewarded Completed");
    if (this.displayListener != null) {
      displayListener.onRewardedVideoCompleted(this);
    }
  }

  @Override
  public void onAdCompleted() {
    FuseLog.v(tag, "Ad Completed");

    if (this.displayListener != null) {
      displayListener.onAdCompleted(this);
    }
  }

  @Override
  public void onAdClosed() {
    FuseLog.v(tag, "Ad Closed");
    if (this.displayListener != null) {
      displayListener.onAdClosed(this);
    }
  }

  @Override
  public void onAdClicked() {
    FuseLog.v(tag, "Ad Clicked");
    if (this.displayListener != null) {
      displayListener.onAdClicked(this);
    }
  }

  @Override
  public void onAdFailedToDisplay() {
    FuseLog.v(tag, "Ad Failed To Display");
    if (this.displayListener != null) {
      displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
    }
  }

  @Override
  public void onAdSkipped() {
    FuseLog.v(tag, "Ad Skipped");
    if (this.displayListener != null) {
      displayListener.onAdSkipped(this);
    }
  }

  @Override
  public void onVastReplay() {
    FuseLog.v(tag, "Vast Replay");
    if (this.displayListener != null) {
      this.displayListener.onVastReplay(this);
    }
  }

  @Override
  public void onVastSkip() {
    FuseLog.v(tag, "Vast Skip");
    if (this.displayListener != null) {
      this.displayListener.onVastSkip(this);
    }
  }

  @Override
  public void onVastProgress(int timeRemainingMs) {
    FuseLog.v(tag, "Vast Progress");
    if (this.displayListener != null) {
      this.displayListener.onVastProgress(this, timeRemainingMs);
    }
  }

  @Override
  public void onOfferDisplayed(Offer offer) {
    FuseLog.v(tag, "Offer Displayed");
    if (this.displayListener != null) {
      this.displayListener.onOfferDisplayed(offer);
    }
  }


  @Override
  public void onOfferAccepted() {
    FuseLog.v(tag, "Offer Accepted");

    if (this.displayListener != null) {
      this.displayListener.onOfferAccepted();
    }
  }


  @Override
  public void onOfferRejected() {
    FuseLog.v(tag, "Offer Rejected");
    if (this.displayListener != null) {
      this.displayListener.onOfferRejected();
    }
  }


  @Override
  public void onOpenMRaidUrl(String url) {
    FuseLog.v(tag, "Mraid URL open: " + url);
    if (this.displayListener != null) {
      this.displayListener.onOpenMRaidUrl(url);
    }
  }

  /**
   * Called from the ExpiryTimer's background thread, not from the thread that called load or
   * display.
   */
  public void onContentExpired(long expiresAtMs) {
    this.isExpired = true;
    if (this.expiryListener != null) {
      this.expiryListener.onContentExpired(this, expiresAtMs);
    }
  }

  //endregion

  public void setExpiryListener(@Nullable ExpiryListener listener) {
    this.expiryListener = listener;
  }

  public void updateParameters(@NonNull AdAdapterParameters newParameters) {

    // Any new parameters clear expiry first, even when no ttl is supplied.
    this.isExpired = false;


    if (this.trackFuseAdLoading == true) {
      // The timer is managed only when this adapter tracks expiry itself. Otherwise any running
      // timer is left as it is.
      String creativeExpiry = newParameters.values.get("ttl_s");
      if (creativeExpiry != null) {
        try {
          // "ttl_s" is in seconds and may be fractional, so "2.5" becomes 2500 ms. A zero or
          // negative result leaves any earlier timer running.
          long expiryMs = (long)(Float.parseFloat(creativeExpiry) * 1000.0f);
          if (expiryMs > 0) {
            this.expiryTimer.startTimer(expiryMs);
          }
        } catch (NumberFormatException nfe) {
          FuseLog.e(this.tag, "Could not parse ttl value: " + creativeExpiry);
          this.expiryTimer.stopTimer();
        }
      } else {
        // Without a ttl, the content never expires by timer.
        this.expiryTimer.stopTimer();
      }
    }

    // The map is rebuilt from scratch, so keys from earlier parameter sets are dropped. New values
    // override base params, including "is_tablet".
    this.parameters = getBaseParameters();
    this.parameters.putAll(newParameters.values);

    for (String key : newParameters.beacons.keySet()) {
      // Beacon keys are namespaced with "beacon-", so key "click" is stored as "beacon-click" and
      // cannot clash with plain values.
      this.parameters.put("beacon-" + key, newParameters.beacons.get(key));
    }
    String endCardScript = newParameters.endCard.get("script");
    if (endCardScript != null) {
      this.parameters.put("endcard_script", endCardScript);
    }
    // The consumed flag is cleared last, once the new content is in place.
    this.fuseAdConsumed = false;
  }

  @Override
  public String toString() {
    return "(" + this.id + ") " + this.network.getName();
  }

  public static class ExpiryTimer {

    @Nullable private Timer timer;
    @Nullable public AdAdapter owner = null;

    public void setOwner(@NonNull AdAdapter owner) {
      this.owner = owner;
    }

    public void startTimer(final long expiryMS) {
      // Only one expiry is pending at a time. Restarting cancels the previous schedule, and each
      // start creates a new Timer thread.
      if (this.timer != null) {
        this.timer.cancel();
        this.timer.purge();
      }
      final Timer timer = new Timer();
      this.timer = timer;

      this.timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The expiry is this timer's only task, so its thread ends once it has run.
          timer.cancel();
          if (ExpiryTimer.this.owner != null) {
            // The owner is checked when the task fires, so clearing the owner suppresses a pending
            // expiry.
            ExpiryTimer.this.owner.onContentExpired(expiryMS);
          }
        }
      }, expiryMS);
      FuseLog.v("ExpiryTimer", this.owner.getName() + " <- content will expire in " + expiryMS + "ms");
    }

    public void stopTimer() {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer.purge();
      }
      // The timer is set to null even if none existed, so a second stop does nothing.
      this.timer = null;
    }
  }

  //region Listener Interfaces

  public interface ExpiryListener {
    void onContentExpired(@NonNull AdAdapter adapter, long expiresAtMs);
  }

  public interface LoadListener {


    /**
     * Called when this adapter reports successful loading
     */
    void onAdLoaded(@NonNull AdAdapter adapter);

    void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error);

    void onVastError(@NonNull AdAdapter adapter, int vastError);
  }

  /**
   * Callbacks associated with ads being displayed
   */
  public interface DisplayListener {

    void onAdDisplayed(AdAdapter adapter);

    void onRewardedVideoCompleted(AdAdapter adapter);

    void onAdSkipped(AdAdapter adapter);

    void onAdClosed(AdAdapter adapter);

    void onAdCompleted(AdAdapter adapter);

    void onAdClicked(AdAdapter adapter);

    void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError displayError);

    /**
     * Called when the ad network requests the caller forward the url to the beacon
     */
    void sendRequestToBeacon(@NonNull String url);

    void onVastSkip(AdAdapter adapter);

    void onVastReplay(AdAdapter adapter);

    void onVastError(AdAdapter adapter, int vastError);

    void onVastProgress(AdAdapter adapter, int timeRemainingMs);

    void onOfferAccepted();

    void onOfferDisplayed(Offer offer);

    void onOfferRejected();

    /**
     * Called when an mraid:// url action is desired
     */
    void onOpenMRaidUrl(@NonNull String url);

  }

  public interface DebugListener {
    void onAdapterWillInitialize(@NonNull AdAdapter adapter);
  }

  //endregion
}
