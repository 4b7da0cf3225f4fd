// Stand-in for the PlayHaven Android SDK (com.playhaven.src): a network with no content to serve.
package com.playhaven.src.common;

import android.app.Activity;

public class PHSession {
	public static void register(Activity activity) {
	}

	public static void unregister(Activity activity) {
	}
}
