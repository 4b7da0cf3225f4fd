/*
 * Forwards every broadcast it receives to runIntentInService, which holds a wake lock and starts
 * the push service, then reports RESULT_OK.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	  @Override
	  public final void onReceive(Context context, Intent intent) {
	    // To keep things in one place.
	    AbstractC2DMPushNotificationReceiver.runIntentInService(context, intent);

	    setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	  }
}
