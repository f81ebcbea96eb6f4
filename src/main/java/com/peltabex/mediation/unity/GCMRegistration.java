/*
 * Static entry points that start GCMJava, passing isRegistration and, when registering, the sender
 * ID as extras. Both use the context saved by StaticApplicationContext, so its onCreate must have
 * run first.
 */
package com.peltabex.mediation.unity;

import android.content.Context;
import android.content.Intent;

public class GCMRegistration {
  public static void RegisterDevice(String senderId) {			
    Context context = StaticApplicationContext.getCustomAppContext();
    Intent registrationIntent = new Intent(context, GCMJava.class);
    registrationIntent.putExtra("isRegistration", true);
    registrationIntent.putExtra("senderID", senderId);
    // Needed because the application context is not an activity, and Android only lets a
    // non-activity context start an activity with this flag.
    registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(registrationIntent);	
  }
  
  public static void UnregisterDevice() {					
    Context context = StaticApplicationContext.getCustomAppContext();
    Intent registrationIntent = new Intent(context, GCMJava.class);
    registrationIntent.putExtra("isRegistration", false);
    registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(registrationIntent);	
  }
}
