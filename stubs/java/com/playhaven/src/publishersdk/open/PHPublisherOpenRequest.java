// Stand-in for the PlayHaven Android SDK (com.playhaven.src): a network with no content to serve.
package com.playhaven.src.publishersdk.open;

import android.app.Activity;

import com.playhaven.src.common.PHAPIRequest;

public class PHPublisherOpenRequest extends PHAPIRequest {
	public PHPublisherOpenRequest(Activity activity) {
	}

	/**
	 * Sends nothing, unlike the SDK.
	 */
	public void send() {
	}
}
