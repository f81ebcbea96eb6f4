package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application state tracker.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
  private static final String TAG = "ActivityMonitor";
  /**
   * Default pause-to-suspend delay: 15000 ms, so 15 seconds without a resume marks the session
   * suspended.
   */
  private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;
  /**
   * Set when the monitor is built, and reset only when a suspended session resumes.
   */
  private long mSessionTimestampMS = new Date().getTime();

  private int mSuspendTimeout;
  @NonNull
  private SessionStatus mSessionStatus = SessionStatus.Active;
  @NonNull
  private final API mApi;
  @NonNull
  private final ActivityProvider mActivityProvider;
  @NonNull
  private final ActivityTimer mTimer;
  @NonNull
  private final DeviceInfo mDeviceInfo;
  @NonNull
  private final LocationService mLocationService;
  @NonNull
  private final AdAdapterCollection mAdAdapterCollection;
  @NonNull
  private final AdBodyRequestManager mAdBodyRequestManager;


  /**
   * Instantiate an ActivityMonitor
   *
   * @param activity  the application context.
   * @param activityProvider the ActivityProvider that we use to retrieve the last Activity
   * @param api       the API.
   * @param deviceInfo   the DeviceInfo object
   * @param locationService non-null LocationService object
   * @param adAdapterCollection non-null AdAdapterCollection object
   * @param adBodyRequestManager non-null AdBodyRequestManager object
   */
  public ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                         @NonNull API api, @NonNull DeviceInfo deviceInfo,
                         @NonNull LocationService locationService,
                         @NonNull AdAdapterCollection adAdapterCollection,
                         @NonNull AdBodyRequestManager adBodyRequestManager) {
    this(activity, activityProvider, api, deviceInfo, locationService, adAdapterCollection, adBodyRequestManager, new ActivityTimer());
  }

  /**
   * Package private constructor that takes the timer to use.
   *
   * @param activity  the application context.
   * @param activityProvider the ActivityProvider that we use to retrieve the last Activity
   * @param api       the API.
   * @param deviceInfo   the DeviceInfo object
   * @param locationService non-null LocationService object
   * @param adAdapterCollection non-null AdAdapterCollection object
   * @param adBodyRequestManager non-null AdBodyRequestManager object
   * @param timer     a timer event generator.
   */
  ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                  @NonNull API api, @NonNull DeviceInfo deviceInfo,
                  @NonNull LocationService locationService,
                  @NonNull AdAdapterCollection adAdapterCollection,
                  @NonNull AdBodyRequestManager adBodyRequestManager,
                  @NonNull ActivityTimer timer) {
    mApi = api;
    mActivityProvider = activityProvider;
    mTimer = timer;
    // The timer calls back into this monitor when it fires, so the listener must be set before any
    // pause can start it.
    mTimer.setListener(this);
    mDeviceInfo = deviceInfo;
    mLocationService = locationService;
    mAdAdapterCollection = adAdapterCollection;
    mAdBodyRequestManager = adBodyRequestManager;
    setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
    // Registered last, after every field is assigned, so no lifecycle callback can see a
    // half-built monitor.
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  /**
   * Set the timeout.
   *
   * @param timeoutMillisec the timeout in milliseconds.
   */
  private void setSuspendTimeout(int timeoutMillisec) {
    mSuspendTimeout = timeoutMillisec;
    mTimer.setSuspendTimeout(mSuspendTimeout);
  }

  /**
   * Return an enum representing the current status.
   *
   * @return a SessionStatus enum.
   */
  public SessionStatus getSessionStatus() {
    return mSessionStatus;
  }

  @Override
  public long getSessionTimestampMS() {
    return mSessionTimestampMS;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public synchronized void onActivityResumed(Activity activity) {
    FuseLog.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
    // A resume inside the suspend timeout cancels the pending suspension, so the session just
    // carries on.
    mTimer.cancelPauseTimer();
    mActivityProvider.set(activity);
    // Only a session that actually reached Suspended is reported as resumed; PossiblySuspended
    // goes straight back to Active.
    if (mSessionStatus == SessionStatus.Suspended) {
      // Coming back from Suspended starts a new session with a fresh timestamp.
      mSessionTimestampMS = new Date().getTime();
      Location lastLocation = mLocationService.getRawLastKnownLocation(mActivityProvider.get());
      // Without a known location, latitude, longitude and accuracy are all sent as zero.
      double latitude = lastLocation != null ? lastLocation.getLatitude() : 0.0D;
      double longitude = lastLocation != null ? lastLocation.getLongitude() : 0D;
      float accuracy = lastLocation != null ? lastLocation.getAccuracy() : 0.0F;

      final int[] adapterIdsRequiringContent = mAdAdapterCollection.getAdapterIdsRequiringContent();
      // An empty adapter list is sent as "-1"; otherwise the ids are joined with commas, e.g. {3,
      // 7} becomes "3,7".
      final String bidAdapterIds = adapterIdsRequiringContent.length == 0 ? "-1" : StringUtil.join(adapterIdsRequiringContent, ",");
      mApi.resumeSession(mDeviceInfo.isConnectedToWifi(), latitude, longitude, accuracy, bidAdapterIds, new Action.ActionListener<ActivityMonitor>(this) {
        @Override
        public void onActionRequestCompleted(ActivityMonitor actionRef, Response response) {
          // Falls back to 30000 ms (30 seconds) when the response gives no auto-fetch delay.
          int autoFetchAdsDelay = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : 30000;
          mAdBodyRequestManager.postRequest(autoFetchAdsDelay);
        }

        @Override
        public void onActionRequestFailed(ActivityMonitor actionRef, @NonNull FuseError error) {

        }
      });
    }
    mSessionStatus = SessionStatus.Active;
  }

  @Override
  public synchronized void onActivityPaused(Activity activity) {
    // Pauses of any activity other than the one last resumed are ignored, so moving between
    // activities does not start the timer.
    if (activity == mActivityProvider.get()) {
      mSessionStatus = SessionStatus.PossiblySuspended;
      mTimer.startPauseTimer();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  /**
   * Called by the timer when the pause timeout expires; marks the session suspended.
   */
  public synchronized void onProbablySuspended() {
    // Runs on the Timer's own thread, not the main thread; a resume that came first wins.
    if (mSessionStatus != SessionStatus.PossiblySuspended) return;
    mSessionStatus = SessionStatus.Suspended;
    mApi.suspendSession(null);
  }

  /**
   * Basic Timer wrapper.
   */
  public static class ActivityTimer {
    private ActivityMonitor listener;
    private Timer timer;
    private int suspendTimeout;

    /**
     * Cancel our pause timer.
     */
    public void cancelPauseTimer() {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }

    /**
     * Set our timers listener.
     *
     * @param listener a non-null ActivityMonitor.
     */
    public void setListener(ActivityMonitor listener) {
      this.listener = listener;
    }

    /**
     * Set the timer timeout.
     *
     * @param suspendTimeout the number of millis to wait.
     */
    public void setSuspendTimeout(int suspendTimeout) {
      this.suspendTimeout = suspendTimeout;
    }

    /**
     * Start the timer.
     */
    public void startPauseTimer() {
      if (timer == null) {
        timer = new Timer();
        // One-shot task: it fires once, suspendTimeout ms after scheduling, unless it is cancelled
        // first.
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            listener.onProbablySuspended();
          }
        }, suspendTimeout);
      }
    }
  }

  /**
   * Enum representing statuses of the session.
   */
  enum SessionStatus {
    /**
     * When the app is running.
     */
    Active,
    /**
     * When the app has its onPause() method called.
     */
    PossiblySuspended,
    /**
     * When the app is probably inactive (more than PossiblySuspended).
     */
    Suspended
  }
}
