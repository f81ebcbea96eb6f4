package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.mraid.MRAIDView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Debug class for Unity Fuse debugger.
 */
public class FuseDebug
{

    private static final String TAG = "FuseDebug";

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    @NonNull
    private final AdManager mAdManager;
    private boolean mSessionStarted = false;
    @NonNull
    private final VastCacheManager mVastCacheManager;

    @Nullable
    private Object fuseServerInstance = null;
    private static Object instance;
    private static Object unityListener;

    FuseDebug(@NonNull AdAdapterCollection adAdapterCollection,
              @NonNull AdZoneCollection adZones,
              @NonNull AdManager adManager,
              @NonNull VastCacheManager vastCacheManager,
              @NonNull Map<String, Object> sdkRefs)
    {
        mAdAdapterCollection = adAdapterCollection;
        mAdZoneCollection = adZones;
        mAdManager = adManager;
        mVastCacheManager = vastCacheManager;
        try
        {
            final Class fuseServerClass = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseServer");
            final Class fuseNativeCommandDispatcherClass = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseCommandDispatcher");

            // The server constructor takes a Class and an INativeCommandDispatcher; resolving that
            // interface by name keeps this file free of a compile-time dependency on the debug
            // package.
            Constructor serverConstructor = fuseServerClass.getConstructor(Class.class, Class.forName("com.peltabex.mediation.debug.INativeCommandDispatcher"));
            Constructor dispatcherConstructor = fuseNativeCommandDispatcherClass.getConstructor(Map.class);
            Method runMethod = fuseServerClass.getMethod("run");

            // Registered before the dispatcher is built so the dispatcher's map already holds this
            // object when it is constructed.
            sdkRefs.put("FuseDebug", this);

            Object dispatcherInstance = dispatcherConstructor.newInstance(sdkRefs);
            // The server receives FuseSDK.class rather than an instance, so it can reach the SDK
            // only through that class and the dispatcher.
            fuseServerInstance = serverConstructor.newInstance(FuseSDK.class, dispatcherInstance);
            // Started only after the dispatcher exists; if run() throws, the
            // InvocationTargetException handler logs it, instance stays unset and no listener is
            // applied.
            runMethod.invoke(fuseServerInstance);
            FuseLog.v(TAG, "Debug server found and initialized.");

            // Published only after the server has started, so getInstance and setUnityListener see
            // this object only when the debug server is running.
            instance = this;

            // Debug listener can be set before this call, but the thing getting the debug listener
            // is only created now, so set it to all objects here.
            if (unityListener != null)
            {
                // The stored listener must implement all three DebugListener interfaces, or these
                // casts throw ClassCastException, which the generic Exception handler only logs.
                setAdapterDebugListener((AdAdapter.DebugListener)unityListener);
                setAdManagerDebugListener((AdManager.DebugListener)unityListener);
                setVastCacheManagerDebugListener((VastCacheManager.DebugListener)unityListener);
            }
        }
        catch (ClassNotFoundException e)
        {
            // A missing debug class is the expected case for builds without the debug package, so
            // it is logged verbosely rather than as an error.
            FuseLog.v(TAG, "No debug class found. We are likely in production.");
        }
        catch (InstantiationException e)
        {
            FuseLog.e(TAG, "InstantiationException: Couldn't instantiate debug class.", e);
        }
        catch (IllegalAccessException e)
        {
            FuseLog.e(TAG, "IllegalAccessException: Couldn't access debug class constructor or run() method.", e);
        }
        catch (NoSuchMethodException e)
        {
            FuseLog.e(TAG, "NoSuchMethodException: Couldn't find run() method in the debug class.", e);
        }
        catch (InvocationTargetException e)
        {
            FuseLog.e(TAG, "InvocationTargetException: Invoking run() method in the debug class threw an exception.", e);
        }
        catch (Exception e)
        {
            FuseLog.e(TAG, "Unexpected exception while instantiating debug functionality.", e);
        }
    }

    /**
     * Returns the initialized FuseDebug instance when called with "_", null otherwise.
     *
     * @param name access key.
     * @return the FuseDebug instance, or null.
     */
    public static Object getInstance(Object name)
    {
        // Any argument other than "_", including null, yields null even after initialization.
        if ("_".equals(name))
        {
            return instance;
        }

        return null;
    }

    /**
     * Appends a JSON representation of an AdAdapter to the given stringer.
     *
     * @param adAdapter AdAdapter.
     * @param adZone AdZone, may be null.
     * @param stringer stringer to write to.
     * @return the stringer's content, or "{}" on failure.
     */
    public static String adAdapterToJson(AdAdapter adAdapter, AdZone adZone, JSONStringer stringer)
    {
        String ret;
        try
        {
            // Must run before stringer.object() so a null adapter throws here, before anything has
            // been written to the stringer.
            HashMap<String, String> params = adAdapter.getParameters();
            stringer
                .object()
                .key("id").value(adAdapter.getID())
                .key("name").value(adAdapter.getName())
                .key("sdkVersion").value(adAdapter.getSdkVersion());

            // Availability is reported only when a zone is given; without one the "isAvailable"
            // key is omitted, not written as false.
            if (adZone != null)
            {
                stringer.key("isAvailable").value(adAdapter.isAdAvailable(adZone));
            }

            // The adapter config writes its flags as "true" or "false"; mraid and vast come from the
            // server as "1" or "0".
            stringer
                .key("shouldPreload").value("true".equals(params.get("shouldPreload")))
                .key("shouldValidateSchema").value("true".equals(params.get("shouldValidateSchema")))
                .key("isMraid").value("1".equals(params.get("mraid")))
                .key("isRewarded").value("true".equals(params.get("isRewarded")))
                .key("isVast").value("1".equals(params.get("vast")))
                .key("isVideo").value("true".equals(params.get("isVideo")))
                .key("timeout").value("1".equals(params.get("timeout")))

                // Timeout values.
                .key("otherLoadingTimeout").value(adAdapter.getTimeoutForLoadReason(LoadReason.Other))
                .key("preloadAdTimeout").value(adAdapter.getTimeoutForLoadReason(LoadReason.Preload))
                .key("rewardTimer").value(params.get("rewardTimer"))
                .key("showAdTimeout").value(adAdapter.getTimeoutForLoadReason(LoadReason.Show))

                .endObject();
            // toString returns everything written to the stringer so far, including any enclosing
            // array written by the caller, not just this adapter's object.
            ret = stringer.toString();
        }
        catch (Exception e)
        {
            // A failure here may leave the shared stringer half-written; the caller still holds
            // that stringer, and this "{}" is not written into it.
            ret = "{}";
            FuseLog.e(TAG, "Exception in adAdapterToJson", e);
        }

        return ret;
    }

    public static void setUnityListener(Object listener)
    {
        // Stored even when no instance exists yet, so the constructor can apply it once a debug
        // server is found.
        unityListener = listener;

        if (instance != null)
        {
            FuseDebug fuseDebug = ((FuseDebug)instance);
            // The listener must implement all three DebugListener interfaces; any other object
            // throws ClassCastException here, uncaught.
            fuseDebug.setAdapterDebugListener((AdAdapter.DebugListener)listener);
            fuseDebug.setAdManagerDebugListener((AdManager.DebugListener)listener);
            fuseDebug.setVastCacheManagerDebugListener((VastCacheManager.DebugListener)listener);
        }
    }

    /**
     * Returns names of all ad zones available.
     *
     * @return an array of the ad zones names.
     */
    @NonNull
    public String[] getAdZones()
    {
        HashMap<String, AdZone> adZones = mAdZoneCollection.getAll();
        // Key order follows the HashMap, so the order is not stable between calls.
        return adZones.keySet().toArray(new String[0]);
    }

    /**
     * Returns a map of a providerID->AdAdapter name that contains all available providers.
     *
     * @return a map of a providerID->AdAdapter name.
     */
    @NonNull
    public Map<Integer, String> getProviders()
    {
        HashMap<Integer, AdAdapter> adAdapters = mAdAdapterCollection.getAll();
        HashMap<Integer, String> providers = new HashMap<>(adAdapters.size());

        for (Integer providerID : adAdapters.keySet())
        {
            // Assumes every key maps to a non-null adapter; a null value throws
            // NullPointerException.
            providers.put(providerID, adAdapters.get(providerID).getName());
        }

        return providers;
    }

    /**
     * Returns a JSON representation of a waterfall associated with a specific ad zone.
     *
     * @param zoneName ad zone name.
     * @return a JSON representation of a waterfall for the zone, or "{}" on failure.
     */
    @NonNull
    public String getProvidersInWaterfall(String zoneName)
    {
        HashMap<Integer, AdAdapter> adAdapters = mAdAdapterCollection.getAll();
        String ret;
        try
        {
            JSONStringer stringer = new JSONStringer();
            stringer.object().key(zoneName).array();
            // An unknown zone throws NullPointerException here, which the catch below turns into
            // "{}".
            int[] waterfall = mAdZoneCollection.get(zoneName).waterfall.getOrderedProviders();
            for (int providerId : waterfall)
            {
                // Each adapter is written on its own stringer and then added to the array, so a
                // provider id missing from the collection, or an adapter that fails midway, stands
                // as "{}" and spoils no other entry.
                String adapterJson = adAdapterToJson(adAdapters.get(providerId), mAdZoneCollection.get(zoneName), new JSONStringer());
                stringer.value(new JSONObject(adapterJson));
            }
            stringer.endArray().endObject();
            ret = stringer.toString();
        }
        catch (Exception e)
        {
            ret = "{}";
            FuseLog.e(TAG, "Exception in getProvidersInWaterfall", e);
        }

        return ret;
    }

    /**
     * Returns the cache status for the given Vast XML URL.
     * @param fileUrl URL of the Vast file.
     * @return cache status for the file
     */
    @NonNull
    public String getVastCacheStatus(String fileUrl)
    {
        String ret = "{";
        // Only the state id is wrapped in braces, so the result is not a JSON object; example: id
        // 2 gives "{2}".
        ret += mVastCacheManager.debugGetFileState(fileUrl).id;
        ret += "}";
        return ret;
    }

    /**
     * Returns a waterfall associated with a specific ad zone.
     *
     * @param zoneName ad zone name.
     * @return Array of AdAdapter id's associated with an ad zone.
     */
    @NonNull
    public int[] getWaterfall(String zoneName)
    {
        // Unlike getProvidersInWaterfall, an unknown zone throws NullPointerException to the
        // caller here.
        return mAdZoneCollection.get(zoneName).waterfall.getOrderedProviders();
    }

    /**
     * Returns true if setSessionStarted has been called, false otherwise.
     *
     * @return true if setSessionStarted has been called, false otherwise.
     */
    public boolean hasSessionStarted()
    {
        return mSessionStarted;
    }

    public boolean runJsOnMRaidView(String js)
    {
        // Returns false without posting when there is no current view or the script is null or
        // empty.
        if (MRAIDView.getCurrentView() == null || TextUtils.isEmpty(js))
        {
            return false;
        }

        final String javascript = js;
        // Injection runs later on the main thread; true means only that it was queued.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The current view is read again when the task runs and may be closed (null) or a
                // different view by then.
                MRAIDView view = MRAIDView.getCurrentView();
                if (view != null) view.injectJavaScript(javascript);
            }
        });
        return true;
    }

    /**
     * Sets DebugListener for AdAdapterCollection which wraps all of the AdAdapters.
     *
     * @param listener DebugListener.
     */
    public void setAdapterDebugListener(AdAdapter.DebugListener listener)
    {
        mAdAdapterCollection.setDebugListener(listener);
    }

    /**
     * Sets DebugListener for AdManager.
     *
     * @param listener DebugListener.
     */
    public void setAdManagerDebugListener(AdManager.DebugListener listener)
    {
        mAdManager.setDebugListener(listener);
    }

    public void setSessionStarted()
    {
        mSessionStarted = true;
    }

    /**
     * Sets DebugListener for VastCacheManager.
     *
     * @param listener DebugListener.
     */
    public void setVastCacheManagerDebugListener(VastCacheManager.DebugListener listener)
    {
        mVastCacheManager.setDebugListener(listener);
    }

    /**
     * Invokes VastCacheManager.scheduleCleanup() method.
     */
    public void startVastCacheSweep()
    {
        // A delay of 0 asks for the sweep right away instead of waiting for the normal schedule.
        mVastCacheManager.scheduleCleanup(0L);
    }
}
