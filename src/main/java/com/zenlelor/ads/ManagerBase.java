/*
 * Abstract contract for one ad provider: init, launching and pre-caching interstitial and
 * more-games content per placement, activity lifecycle forwarding, and banner hooks. Subclasses
 * set m_bInitialised once init succeeds. The caching flag is set from outside and read by
 * subclasses before preloading.
 */
package com.zenlelor.ads;

import android.app.Activity;

public abstract class ManagerBase {
	
	protected boolean m_bInitialised = false;
	protected boolean m_bCachingEnabled = false;

	public boolean isInitialised()
	{
		return m_bInitialised;
	}

	public void setCachingEnabled(boolean bEnabled) {
		m_bCachingEnabled = bEnabled;
	}
	
	public boolean isCachingEnabled() {
		return m_bCachingEnabled;
	}
	
	public abstract void init();
	
	public abstract void launchInterstitial(Activity activity, String placement);
	
	public abstract void launchMoreGames(Activity activity, String placement);
	
	public abstract void cacheInterstitial(String placement);
	
	public abstract void cacheMoreGames(String placement);

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();
	
	public abstract void onBannerVisibilityChange(boolean bVisible);
	
	public abstract void adBannerViewToAdLayout();
	
}
