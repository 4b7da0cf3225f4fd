// Stand-in for the Tapjoy SDK (com.tapjoy): a network with no ad to serve.
// Every request answers its notifier's failure callback on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier) {
		mainHandler.post(new Runnable() {
			public void run() {
				notifier.getDisplayAdResponseFailed("no ad");
			}
		});
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		mainHandler.post(new Runnable() {
			public void run() {
				notifier.getFeaturedAppResponseFailed("no featured app");
			}
		});
	}

	/**
	 * Shows nothing, unlike the SDK.
	 */
	public void showFeaturedAppFullScreenAd() {
	}
}
