package com.peltabex.mediation.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part of push: the device's Google services package is installed and delivers
 * c2dm broadcasts to the app's receiver, and Android runs the service that the receiver starts.
 */
public class GoogleServicesHost {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static void install() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The SDK finds Google services present only once this package is installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** The app's last c2dm request to Google services not yet answered, or null. */
    public static Intent lastRequest() {
        Intent last = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Only intents addressed to the Google services package count, and each later one
            // replaces the earlier. Requests already answered were cleared by deliver.
            last = "com.google.android.gms".equals(started.getPackage()) ? started : last;
        }
        return last;
    }

    /** Broadcasts as Google services does (answering the app's earlier requests), then runs the service. */
    public static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first so that the next started service is the one this broadcast starts, and
        // lastRequest forgets what is being answered.
        shadowOf(app).clearStartedServices();
        // c2dm broadcasts carry the receiving app's package name as a category.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        // Delivers the broadcast, which lets the receiver start its service.
        shadowOf(Looper.getMainLooper()).idle();
        // If the receiver started no service, this is null and runService throws.
        runService(shadowOf(app).getNextStartedService());
    }

    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws Exception {
        // The intent must name its component explicitly, or getComponent() returns null.
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, before this method returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }
}
