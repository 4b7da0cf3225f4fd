// Stand-in for Flurry Ads (com.flurry.android): a network with no ad to serve.
package com.flurry.android;

public interface FlurryAdListener {
	boolean shouldDisplayAd(String adSpace, FlurryAdType type);

	void onAdClosed(String adSpace);

	void onAdOpened(String adSpace);

	void onApplicationExit(String adSpace);

	void onVideoCompleted(String adSpace);

	void onRenderFailed(String adSpace);

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);

	void onAdClicked(String adSpace);
}
