// Stand-in for the legacy Google AdMob SDK (com.google.ads): a network with no ad to serve.
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	/**
	 * Ignored, unlike the SDK.
	 */
	public void setTesting(boolean testing) {
	}

	/** Answers a load with no fill, on the main thread, through the caller's listener. */
	static void answerNoFill(final Ad ad, final AdListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(ad, ErrorCode.NO_FILL);
			}
		});
	}
}
