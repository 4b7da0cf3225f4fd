// Stand-in for the Samsung AdHub SDK (com.sec.android.ad): a network with no ad to serve.
package com.sec.android.ad;

public interface AdInterstitialListener {
	void onAdInterstitialReceived(AdHubInterstitial interstitial);

	void onAdInterstitialFailed(AdHubInterstitial interstitial, Exception e);

	void onAdInterstitialClosed(AdHubInterstitial interstitial);
}
