// Stand-in for Flurry Ads (com.flurry.android.FlurryAds): a network with no ad to serve. Every fetch answers
// spaceDidFailToReceiveAd on the main thread; no ad is ever ready.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class FlurryAds {
	private static FlurryAdListener listener;

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	public static void enableTestAds(boolean enable) {
	}

	public static boolean isAdReady(String adSpace) {
		return false;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup layout, FlurryAdSize size) {
		final FlurryAdListener target = listener;
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				target.spaceDidFailToReceiveAd(adSpace);
			}
		});
	}

	/**
	 * Shows nothing, unlike the SDK.
	 */
	public static void displayAd(Context context, String adSpace, ViewGroup layout) {
	}
}
