// Stand-in for the Samsung AdHub SDK (com.sec.android.ad): a network with no ad to serve.
// startAd answers onAdFailed on the main thread.
package com.sec.android.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends View {
	private AdNotificationListener listener;

	public AdHubView(Context context) {
		super(context);
	}

	/**
	 * Ignored; the view shows nothing at any size.
	 */
	public void init(Context context, String inventoryId, AdSize size) {
	}

	public void setListener(AdNotificationListener listener) {
		this.listener = listener;
	}

	public void startAd() {
		final AdNotificationListener target = listener;
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				target.onAdFailed(AdHubView.this, new Exception("no ad"));
			}
		});
	}

	public void stopAd() {
	}
}
