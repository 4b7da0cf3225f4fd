// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
// It stands in for the licence server, and that server always refuses: every check answers dontAllow(),
// on the main thread as a server reply would.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/**
	 * The key goes unchecked here; the library rejects an invalid key.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
	}
}
