/*
 * Application subclass that keeps the application context in a static field during onCreate;
 * getCustomAppContext returns null before then.
 */
package com.peltabex.mediation.unity;

import android.app.Application;
import android.content.Context;

public class StaticApplicationContext extends Application {
	private static Context context;

	public static Context getCustomAppContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
