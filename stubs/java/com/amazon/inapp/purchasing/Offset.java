// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): where purchase updates start from.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
