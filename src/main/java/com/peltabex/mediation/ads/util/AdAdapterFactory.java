/*
 * Builds an AdAdapter from an AdAdapterConfig by loading the network wrapper class named in the
 * config through reflection. If that name is not found, it is retried once with the old package
 * prefix replaced. A class that is found is instantiated and given the billing connection when it
 * is a LocalizedPrice. It is then wrapped with the activity provider and a new expiry timer, and
 * marked as tablet or not from DeviceInfo. A failure at any of these steps gives an adapter around
 * UnknownNetwork instead of null.
 */
package com.peltabex.mediation.ads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.adapters.LocalizedPrice;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.UnknownNetwork;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;

public class AdAdapterFactory {
	private static final String TAG = AdAdapterFactory.class.getSimpleName();

	private final ActivityProvider mActivityProvider;
	private final InAppBillingConnection mInAppBillingConnection;
	private final DeviceInfo mDeviceInfo;

	public AdAdapterFactory(@NonNull ActivityProvider activityProvider, @NonNull InAppBillingConnection inAppBillingConnection, @NonNull DeviceInfo deviceInfo){
		mActivityProvider = activityProvider;
		mInAppBillingConnection = inAppBillingConnection;
		mDeviceInfo = deviceInfo;
	}

	/**
	 * A missing class returns null instead of throwing, so the caller can try a second name.
	 * Passing true makes loading the class also run its static initializers.
	 */
	private Class getAdapterClass(ClassLoader classLoader, String name) {
		Class cls = null;
		try {
			cls = Class.forName(name, true, classLoader);
		} catch (ClassNotFoundException e){
		}
		return cls;
	}

	@Nullable
	public AdAdapter createAdAdapter(@NonNull AdAdapterConfig adAdapterConfig) {
		AdAdapter adapter;
		try {
			ClassLoader cl = getClass().getClassLoader();

			Class cls = getAdapterClass(cl, adAdapterConfig.className);
			if (cls == null) {
				// A class name in the old package is retried under the com.peltabex.mediation
				// package.
				cls = getAdapterClass(cl, adAdapterConfig.className.replace("com.fusepowered", "com.peltabex.mediation"));
			}

			if (cls != null) {
				// Both the cast to NetworkWrapper and newInstance() can throw (a wrong type, or no
				// accessible no-argument constructor). Either exception lands in the catch below.
				NetworkWrapper wrapper = (NetworkWrapper) cls.newInstance();

				if (wrapper instanceof LocalizedPrice){
					((LocalizedPrice)wrapper).injectIAPBillingConnection(mInAppBillingConnection);
				}
				adapter = new AdAdapter(adAdapterConfig, wrapper, mActivityProvider, new AdAdapter.ExpiryTimer());
				adapter.setIsTablet(mDeviceInfo.isTablet);
				FuseLog.d(TAG, "Created adapter " + adapter.getID() + " : " + cls.getSimpleName());
			} else {
				// Throwing here sends the case where neither name was found into the same catch,
				// so it also gets the fallback adapter.
				throw new NullPointerException("Adapter class not found in build.");
			}
		} catch (Throwable e) {
			// The catch takes any Throwable, including errors raised inside the adapter's own
			// static initializers. The config is kept on the fallback adapter, so its id still
			// matches the config.
			FuseLog.e(TAG, "Could not create ad adapter: " + adAdapterConfig.className);
			adapter = new AdAdapter(adAdapterConfig, new UnknownNetwork(), mActivityProvider, new AdAdapter.ExpiryTimer());
		}
		return adapter;
	}
}
