package com.peltabex.mediation.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;

/** Will query a users google playservices advertising id asynchronously */
public class PlayServicesAdvertisingIdTask extends AsyncTask<Void, Void, String[]> {
	private static final String TAG = "PlayServicesAdvertisingIdTask";
	private final Context context;

	public PlayServicesAdvertisingIdTask(Context context) {
		this.context = context;
	}

	/**
	 * Gets the GooglePlayServices Advertising ID for the user. The first string in the
	 * returned String[] will be the id, the second string will be the string of the
	 * limited tracking flag. Returns null if the id couldn't be fetched.
	 */
	@Override
	protected String[] doInBackground(Void... params) {
		FuseLog.d(TAG, "Getting Advertising ID");
		AdvertisingIdClient.Info info;
		try {
			// This call blocks and must not run on the main thread, which is why it lives in
			// doInBackground.
			info = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException e) {
			FuseLog.e(TAG, "Could not get ad id (ioexception)", e);
			return null;
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			FuseLog.e(TAG, "Could not get ad id (not available)", e);
			return null;
		} catch (GooglePlayServicesRepairableException e) {
			FuseLog.e(TAG, "Could not get ad id (repairable)", e);
			return null;
		} catch (Exception e) {
			FuseLog.e(TAG, "Could not get ad id for unknown reason", e);
			return null;
		}
		if (info == null) {
			return null;
		}

		String id = info.getId();
		boolean tracking = info.isLimitAdTrackingEnabled();
		FuseLog.d(TAG, "Got advertising id: " + id + " limited tracking: " + tracking);
		// The flag is stringified so both values fit one String[] result type.
		return new String[] { id, Boolean.toString(tracking) };
	}
}
