package com.zenlelor.nusdk.tapjoy;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;

/**
 * The NuSDK's connection to Tapjoy, made once and shared by the AdBar and the interstitials.
 */
public class NuTapjoy {

	/** Tapjoy application id and secret key of the game. */
	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";

	/**
	 * Set only by initTapjoy and never reset.
	 */
	private static boolean enabled = false;

	public static boolean isTapjoyEnabled() {
		return enabled;
	}

	public static void initTapjoy(Activity activity) {
		TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
		// Set once the connect request is made, whatever its outcome; it records the request, not
		// a connection.
		enabled = true;
	}

	/**
	 * Returns whatever TapjoyConnect holds, so call it after initTapjoy.
	 */
	public static TapjoyConnect getTapjoy() {
		return TapjoyConnect.getTapjoyConnectInstance();
	}
}
