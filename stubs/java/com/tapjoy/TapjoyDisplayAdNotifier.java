// Stand-in for the Tapjoy SDK (com.tapjoy): a network with no ad to serve.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View view);

	void getDisplayAdResponseFailed(String error);
}
