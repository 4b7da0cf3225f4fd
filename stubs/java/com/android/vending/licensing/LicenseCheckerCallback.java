// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/**
	 * Empty here; the library defines error codes.
	 */
	enum ApplicationErrorCode {
	}
}
