/*
 * Small stateless helpers that read device facts from Build, Locale and Settings, check
 * connectivity, and cut a URL down to its scheme, host and port.
 */
package com.zenlelor.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.URI;
import java.util.Locale;

/**
 * Device and network helpers of the NuSDK.
 */
public class Utils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The scheme and host of the URL, e.g. "http://host:port"; the URL itself when it cannot be parsed. */
	public static String getServerDomain(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null || uri.getHost() == null) {
				return url;
			}
			return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
		} catch (Exception e) {
			return url;
		}
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getUDID(Activity activity) {
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
