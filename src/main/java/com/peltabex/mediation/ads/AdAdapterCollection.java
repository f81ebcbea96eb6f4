package com.peltabex.mediation.ads;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps multiple networks accessed via an ID
 */
public class AdAdapterCollection implements AdAdapter.ExpiryListener {

  private static final String TAG =  "AdAdapterCollection";

  // retrieve adapter from factory
  @NonNull private final AdAdapterFactory mAdAdapterFactory;
  // map of id - > network adapter
  private final HashMap<Integer, AdAdapter> mAdAdapters;
  // listener for changes to the collection
  @Nullable Listener mListener;
  // listener for debugging messages
  @Nullable
  private AdAdapter.DebugListener debugListener = null;


  //region Initialization
  @SuppressLint("UseSparseArrays")
  public AdAdapterCollection(@NonNull AdAdapterFactory adapterFactory) {
    mAdAdapterFactory = adapterFactory;
    mAdAdapters = new HashMap<>();
  }


  /**
   * Returns the available adapter for a zone
   */
  @Nullable
  public AdAdapter getTopAvailableAdapterForZone  (AdZone zone) {
    // Providers are tried in waterfall order, and the first available one wins. Ids with no
    // adapter are skipped.
    int[] waterfallProviders = zone.waterfall.getOrderedProviders();
    for (int id : waterfallProviders) {
      AdAdapter candidate = get(id);
      if (candidate != null && candidate.isAdAvailable(zone)) {
       return  candidate;
      }
    }
    return null;

  }

  /**
   * Returns all adapters used by the Zone
   */
  public AdAdapter[] getAdaptersForZone(AdZone zone) {
    // Keeps waterfall order but drops ids that are not in the collection, so the array may be
    // shorter than the waterfall.
    int[] waterfallProviders = zone.waterfall.getOrderedProviders();
    ArrayList<AdAdapter> adapters = new ArrayList<AdAdapter>();
    for (int id : waterfallProviders) {
      AdAdapter candidate = get(id);
      if (candidate != null) {
        adapters.add(candidate);
      }
    }
    return adapters.toArray(new AdAdapter[adapters.size()]);

  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void updateAdAdapterParameters(AdAdapterParameters[] adapterParams) {
    // Parameters for ids not in the collection are ignored.
    for (AdAdapterParameters params : adapterParams) {
      AdAdapter adapter = get(params.id);
      if (adapter != null) {
        adapter.updateParameters(params);
      }
    }
  }

  /**
   * Add an adapter to the collection
   * @param adapter the adapter to add
   */
  public void addAdAdapter(@NonNull AdAdapter adapter) {
    // The collection becomes the expiry listener, so expiries are reported upward with a
    // timestamp.
    adapter.setExpiryListener(this);
    // Adding an adapter whose id is already present replaces the earlier adapter.
    mAdAdapters.put(adapter.getID(), adapter);
  }

  /**
   * Creates adapters using the passed in configs and adds them to the collection.
   * @param adapterConfigs adapter configs
   */
  public void createAdAdapters(AdAdapterConfig[] adapterConfigs) {
    for (AdAdapterConfig config : adapterConfigs) {
      // The factory may return null for a config. That config is skipped without error.
      AdAdapter adapter = mAdAdapterFactory.createAdAdapter(config);
      if (adapter != null) {
        // The debug listener is attached only when an adapter is created, so calling
        // setDebugListener later does not reach existing adapters.
        if (this.debugListener != null) {
          adapter.setDebugListener(debugListener);
        }
        this.addAdAdapter(adapter);
      }
    }
  }

  /**
   * Retrieve an {@link AdAdapter} from the collection
    * @param id the id we are looking for
   * @return reference to the adapter, null if not retrieved
   */
  @Nullable
  public AdAdapter get(int id) {
    return mAdAdapters.get(id);
  }


  @NonNull
  public HashMap<Integer, AdAdapter> getAll() {
    // Returns the live map, not a copy, so changes by the caller affect the collection.
    return mAdAdapters;
  }

  public void setDebugListener(@Nullable AdAdapter.DebugListener debugListener) {
    this.debugListener = debugListener;
  }

  //region Event Listener


  public static class UnavailableAdAdapterException extends Exception {
    public UnavailableAdAdapterException(String s) {
      super(s);
    }
  }

  @Override
  public void onContentExpired(@NonNull AdAdapter adapter, long expiresAtMs) {
    if (this.mListener != null) {
      // "now" is taken on the timer thread at the moment the callback runs, and passed alongside
      // the expiry length.
      this.mListener.onContentExpired(adapter.getID(), System.currentTimeMillis(), expiresAtMs);
    }
  }

  /**
   * Get adapters which report they need content
   * @return ids of the adapters needing new parameters
   */
  @NonNull
  public int[] getAdapterIdsRequiringContent() {
    final List<Integer> ids = new ArrayList<>();
    for (AdAdapter adapter : mAdAdapters.values()) {
      // Order follows HashMap iteration, not the waterfall order.
      if (adapter.fuseAdNeedsNewParameters()) {
        ids.add(adapter.getID());
      }
    }
    // convert list to array
    int[] out = new int[ids.size()];
    for (int i = 0; i < ids.size(); ++i) {
      out[i] = ids.get(i);
    }
    return out;
  }


  /**
   * Loop through all adapters and initialize them at the correct time
   * @param resourceQueue Queue to use for scheduling initialization time.
   */
  public void scheduleAdapterAutoInit(@NonNull Handler resourceQueue) {
    FuseLog.d(TAG, "Scheduling adapter auto inits");
    int immediateCount = 0;
    int delayedCount = 0;
    int lazyCount = 0;
    // init or schedule init for all adapters
    for (final AdAdapter adAdapter : this.mAdAdapters.values()) {
      int initDelay = adAdapter.getInitDelay();
      // networks with a negative init delay are not scheduled here
      if (initDelay < 0) {
        ++lazyCount;
        FuseLog.v(TAG, adAdapter.getName() + " - Lazy Init");
        continue;
      }
      Runnable initializeCaller = new Runnable() {
        @Override
        public void run() {
          adAdapter.initNetwork();
        }
      };
      // Zero posts the init at once, but it still runs later on the handler's thread, not inline.
      if (initDelay == 0) {
        ++immediateCount;
        FuseLog.v(TAG, adAdapter.getName() + " - Immediate Init");
        resourceQueue.post(initializeCaller);

      } else {
        ++delayedCount;
        FuseLog.v(TAG, adAdapter.getName() + " - Delayed Auto Init: " + initDelay);
        // The delay is in milliseconds, so 5000 initializes about five seconds later.
        resourceQueue.postDelayed(initializeCaller, initDelay);
      }
    }
    FuseLog.d(TAG, "Scheduling adapter auto init finished.  Lazy: " + lazyCount + ", immediate: " + immediateCount + ", delayed: " + delayedCount);
  }

  /**
   * Interface for listening in on collection changes
   */
  public interface Listener {
    void onContentExpired(int adapterId, long now, long absoluteExpiryMs);
  }
  //endregion


}
