/*
 * Activity that is started only to do Google Cloud Messaging registration work, and it closes
 * itself as soon as onCreate finishes. The boolean isRegistration extra chooses the branch. False
 * unregisters the device through FuseGCMRegistrar. True checks the device and manifest, then
 * registers with the senderID extra when no registration ID is stored yet.
 */
package com.peltabex.mediation.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peltabex.mediation.push.FuseGCMRegistrar;

public class GCMJava extends Activity {
	 String DISPLAY_MESSAGE_ACTION = "";
     String EXTRA_MESSAGE = "message";
	 static Boolean isRegistration;
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	 	
	 	Intent i = getIntent();		 	
	 	Bundle extras = getIntent().getExtras();
	 	boolean registration = extras.getBoolean("isRegistration");
	 	if(registration == false) {
			// Unregistration uses the application context saved by StaticApplicationContext, not
			// this activity, and the senderID extra is not read on this path.
			FuseGCMRegistrar.unregister(StaticApplicationContext.getCustomAppContext());
	 	} else {
	 	  String senderId = i.getStringExtra("senderID");					 	
	 	  FuseGCMRegistrar.checkDevice(this);				        
	 	  FuseGCMRegistrar.checkManifest(this);				
	 	  final String regId = FuseGCMRegistrar.getRegistrationId(this);	
	 	  // An empty stored ID means the device has not registered yet, so a request is made with
	 	  // the sender ID. Otherwise the existing ID is confirmed and the registered-on-server
	 	  // flag is set.
	 	  if (regId.equals("")) {
	 	    FuseGCMRegistrar.register(this, senderId);
	 	  } else {
	 	      sendConfirmRegistration(regId);
	 	      if (!FuseGCMRegistrar.isRegisteredOnServer(this)) {	
	 	        FuseGCMRegistrar.setRegisteredOnServer(this, true);
	 	      }
	 	    }
	 	}    
	    // Runs on both branches, so the activity ends straight after its work in onCreate.
	    finish();
	 }
	 
	 public void sendConfirmRegistration (String regID) {
		 // You can put code in here for your server push service.
	 }
}
