/*
 * Callbacks for the host app: the loaded placement map with its default placement, plus
 * interstitial display and dismissal by placement name.
 */
package com.zenlelor.ads;

import java.util.Map;

public interface NMALibDelegate {
	void onConfigurationListLoaded( final Map< String, Placement > placementList,
		final Placement defaultPlacement );

	void onInterstitialDisplay( final String placementName );

	void onInterstitialDismiss( final String placementName );
}
