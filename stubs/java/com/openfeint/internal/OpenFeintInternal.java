// Stand-in for the OpenFeint SDK (com.openfeint): nobody is signed in, so every submit and unlock fails.
package com.openfeint.internal;

public class OpenFeintInternal {
	private static final OpenFeintInternal instance = new OpenFeintInternal();

	public static OpenFeintInternal getInstance() {
		return instance;
	}

	public boolean isUserLoggedIn() {
		return false;
	}
}
