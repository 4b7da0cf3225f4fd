// Stand-in for the Samsung AdHub SDK (com.sec.android.ad): a network with no ad to serve.
package com.sec.android.ad;

public interface AdNotificationListener {
	void onAdReceived(AdHubView view);

	void onAdFailed(AdHubView view, Exception e);
}
