// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent): writes each event and its parameters
// to android.util.Log under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "Flurry";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	/**
	 * Ignored; logging here is always on.
	 */
	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogLevel(int level) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, eventId + " " + parameters);
	}

	/** The old name of logEvent. */
	public static void onEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters);
	}
}
