package com.zenlelor.nusdk.core;

/**
 * The game's listener for NuSDK events and errors.
 */
public interface NuListener {
	/**
	 * Receives events such as CoreEvents.CoreInitSuccess; failures come through onError instead.
	 */
	void onNotify(NuNotifyEvent event);

	/**
	 * The error's domain tells which module raised it.
	 */
	void onError(NuError error);
}
