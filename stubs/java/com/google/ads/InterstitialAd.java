// Stand-in for the legacy Google AdMob SDK (com.google.ads): an interstitial with no ad to serve.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, listener);
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Shows nothing; isReady is always false.
	 */
	public void show() {
	}
}
