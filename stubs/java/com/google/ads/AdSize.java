// Stand-in for the legacy Google AdMob SDK (com.google.ads): a network with no ad to serve.
package com.google.ads;

public class AdSize {
	/**
	 * Only BANNER, with no width or height, unlike the SDK.
	 */
	public static final AdSize BANNER = new AdSize();
}
