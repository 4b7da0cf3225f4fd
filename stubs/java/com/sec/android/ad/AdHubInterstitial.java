// Stand-in for the Samsung AdHub SDK (com.sec.android.ad): a network with no ad to serve.
// startAd answers onAdInterstitialFailed on the main thread.
package com.sec.android.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdHubInterstitial {
	private AdInterstitialListener listener;

	public AdHubInterstitial(Activity activity, String inventoryId) {
	}

	public void setListener(AdInterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * Always fails; without a listener nothing happens.
	 */
	public void startAd() {
		final AdInterstitialListener target = listener;
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				target.onAdInterstitialFailed(AdHubInterstitial.this, new Exception("no ad"));
			}
		});
	}
}
