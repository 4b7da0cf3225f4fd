// Stand-in for the Samsung AdHub SDK (com.sec.android.ad): a network with no ad to serve.
package com.sec.android.ad.info;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize TABLET_480x60 = new AdSize(480, 60);
	public static final AdSize TABLET_728x90 = new AdSize(728, 90);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
