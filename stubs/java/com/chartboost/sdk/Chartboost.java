// Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): a network with no ad to serve. Every
// cache or show answers the delegate's didFailToLoad callback on the main thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the real SDK, which fetches and shows ads, every cache and show here only posts a
 * didFailToLoad callback to the main thread, and only to a delegate given to onCreate.
 */
public class Chartboost {
	private static final Chartboost shared = new Chartboost();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ChartboostDelegate delegate;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void startSession() {
	}

	public void setImpressionsUseActivities(boolean useActivities) {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void cacheInterstitial(String location) {
		failInterstitial(location);
	}

	public void showInterstitial(String location) {
		failInterstitial(location);
	}

	public void cacheMoreApps() {
		failMoreApps();
	}

	public void showMoreApps() {
		failMoreApps();
	}

	private void failInterstitial(final String location) {
		final ChartboostDelegate target = delegate;
		if (target != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					target.didFailToLoadInterstitial(location);
				}
			});
		}
	}

	private void failMoreApps() {
		final ChartboostDelegate target = delegate;
		if (target != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					target.didFailToLoadMoreApps();
				}
			});
		}
	}
}
