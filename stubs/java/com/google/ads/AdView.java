// Stand-in for the legacy Google AdMob SDK (com.google.ads): a banner view with no ad to serve.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener listener;

	/**
	 * Size and ad unit id are ignored.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, listener);
	}
}
