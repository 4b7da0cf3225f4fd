package com.zenlelor.nusdk.core;

/**
 * An event sent by NuSDK to the NuListener, e.g. CoreEvents.CoreInitSuccess.
 */
public class NuNotifyEvent {

	public final int id;
	public final String name;
	public final String description;

	/**
	 * All three values are fixed here, and nothing checks them for null.
	 */
	public NuNotifyEvent(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}
}
