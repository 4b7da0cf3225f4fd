package com.zenlelor.nusdk.alertwindow;

/**
 * @brief A listener for receiving callbacks from alerts
 */
public interface AlertWindowListener {
	/**
	 * Called with true when an alert appears and false when it goes away.
	 */
	void onAlertVisibilityChanged(boolean visible);
	/**
	 * Receives the action name the alert asks the game to perform.
	 */
	void onInGameActionReceived(String actionName);
}
