package com.zenlelor.nusdk.core;

/**
 * An error reported by a NuSDK module to the NuListener. Each module's *Errors class defines its kinds.
 */
public class NuError {

	public final int code;
	public final String name;
	public final int domain;
	public final String domainName;
	public final String description;
	/**
	 * Starts empty rather than null, and is not final so the one-argument constructors of
	 * subclasses can set it after the base constructor.
	 */
	public String details = "";

	public NuError(int code, String name, int domain, String domainName, String description) {
		this.code = code;
		this.name = name;
		this.domain = domain;
		this.domainName = domainName;
		this.description = description;
	}
}
