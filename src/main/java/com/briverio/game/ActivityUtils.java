/*
 * Keeps the main activity, its application context and its package name in static fields set by
 * init. Later calls use them to look up resource ids by name, and LogD writes debug lines only in
 * debug builds.
 */
package com.briverio.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ActivityUtils {

	static Activity sMainActivity = null;
	public static String PACKAGE_NAME = null;

	public static final String LOG_TAG = "Utils";

	/**
	 * Must run before getIdentifier, which reads the context and package name stored here.
	 */
	public static void init(Activity activity) {
		sMainActivity = activity;
		sAppContext = activity.getApplicationContext();		
		setAppPackageName();
	}

	public static String getAppPackageName() {
		return PACKAGE_NAME;
	}

	private static void setAppPackageName() {
		// The package name is looked up only once, so later init calls keep the first value.
		if (PACKAGE_NAME == null) {
			if (sMainActivity == null) {
				Log.e(LOG_TAG, " === MAIN ACTIVITY NOT SET!!! ===");
			}
			PACKAGE_NAME = sMainActivity.getApplicationContext()
					.getPackageName();
		}
	}
	
	private static Context sAppContext = null;
	
	public static int getIdentifier(String name, String defType) {
		if (PACKAGE_NAME == null) {
			Log.e(LOG_TAG, " === PACKAGE NAME NOT SET!!! ===");
		}
		return sAppContext.getResources().getIdentifier(name, defType, PACKAGE_NAME);
	}

	public static void LogD(String TAG, String message) {
		if(AppConfig.DEBUG_BUILD){
			Log.d(TAG, message);
		}
	}

}
