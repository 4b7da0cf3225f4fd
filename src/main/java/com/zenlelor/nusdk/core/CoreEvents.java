/*
 * Defines core event codes and the success notification, which hands code 1, its name and a
 * message to NuNotifyEvent.
 */
package com.zenlelor.nusdk.core;

public class CoreEvents {

	public static final int EVENT_None 			= 0;
	public static final int EVENT_CoreInitSuccess	= 1;
	
	public static class CoreInitSuccess extends NuNotifyEvent {
		public CoreInitSuccess() {
			super(EVENT_CoreInitSuccess, "CoreInitSuccess", "Nu Core successfully initialized. OK to start other modules.");
		}
	};
	
	
}
