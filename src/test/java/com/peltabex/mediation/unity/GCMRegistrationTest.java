/*
 * Tests the GCMRegistration calls made from Unity: each call starts the GCMJava activity, which
 * this test builds and creates. GoogleServicesHost answers as Google services. The test checks
 * registering, registering again and unregistering against the state FuseGCMRegistrar stores.
 */
package com.peltabex.mediation.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peltabex.mediation.push.FuseGCMRegistrar;
import com.peltabex.mediation.push.GoogleServicesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void runGCMJava() {
        // Builds GCMJava from the intent the last call started, so creating it runs the work that
        // call asked for.
        Robolectric.buildActivity(GCMJava.class, shadowOf(app).getNextStartedActivity()).create();
    }

    @Test
    public void registerDeviceRegistersAndUnregisterDeviceClearsIt() throws Exception {
        // Google services must be installed first, or no registration request goes out.
        GoogleServicesHost.install();
        GCMRegistration.RegisterDevice("4711");
        runGCMJava();
        assertEquals("4711", GoogleServicesHost.lastRequest().getStringExtra("sender"));
        GoogleServicesHost.deliver(new Intent(GoogleServicesHost.REGISTRATION).putExtra("registration_id", "tok-u"));
        assertEquals("tok-u", FuseGCMRegistrar.getRegistrationId(app));

        // Registered already: no new request, only the server flag is set.
        GCMRegistration.RegisterDevice("4711");
        runGCMJava();
        // Null because deliver cleared the started services and registering again sent no new
        // request.
        assertNull(GoogleServicesHost.lastRequest());
        assertTrue(FuseGCMRegistrar.isRegisteredOnServer(app));

        GCMRegistration.UnregisterDevice();
        runGCMJava();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", GoogleServicesHost.lastRequest().getAction());
        // After unregistering, the stored id is the empty string, not null.
        assertEquals("", FuseGCMRegistrar.getRegistrationId(app));
    }
}
