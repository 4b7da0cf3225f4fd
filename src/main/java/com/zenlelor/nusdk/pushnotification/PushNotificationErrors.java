package com.zenlelor.nusdk.pushnotification;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

/**
 * This class defines error codes specific to the NUSDK push notification component.
 */
public class PushNotificationErrors {
	public static final String DomainName = "com.zenlelor.nusdk.pushnotification";
	/**
	 * The module id from Config, which tells these errors apart from other modules' errors that
	 * share a code.
	 */
	public static final int Domain = Config.eNuModule.PushNotification.getId();

	public static final int ERROR_Initialize = 1;

	/**
	 * Represents an error during initialization.
	 */
	public static class Initialize extends NuError {
		public Initialize() {
			super(ERROR_Initialize, "Initialize", Domain, DomainName, "Failure occurred during initialization.");
		}

		public Initialize(String details) {
			// Builds the standard Initialize error first, then adds the details to it.
			this();
			this.details = details;
		}
	}
}
