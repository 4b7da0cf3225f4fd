/*
 * Defines the core module's error codes and one NuError subclass per code, each built with a fixed
 * code, name, the core domain and a default message. The String constructors run the no-argument
 * one first and then set the inherited details field, so details ends up as the caller's text.
 */
package com.zenlelor.nusdk.core;

public class CoreErrors {

	public static final String DomainName = "com.zenlelor.nusdk.core";
	/**
	 * Resolves to 1, the id of eNuModule.Core, when this class is initialized.
	 */
	public static final int Domain = Config.eNuModule.Core.getId();;

	public static final int ERROR_None 					= 0;
	public static final int ERROR_Initialize			= 1;
	public static final int ERROR_InternalException		= 2;
	public static final int ERROR_NetworkUnavailable	= 3;
	public static final int ERROR_Timeout				= 4;

	public static class None extends NuError {
		public None() {
			super(ERROR_None, "None", Domain, DomainName, "");
		}
		public None(String details) { this(); this.details = details; }
	};
	
	public static class Initialize extends NuError {
		public Initialize() {
			super(ERROR_Initialize, "Initialize", Domain, DomainName, "Failed to initialize.");
		}
		public Initialize(String details) { this(); this.details = details; }
	};
	
	public static class InternalException extends NuError {
		/**
		 * Neither constructor sets this field, so it stays null unless a caller assigns it.
		 */
		public Exception e = null;
		public InternalException() {
			super(ERROR_InternalException, "InternalException", Domain, DomainName, "Unhandled java runtime exception");
		}
		public InternalException(String details) { this(); this.details = details; }
	};
	
	public static class NetworkUnavailable extends NuError {
		public NetworkUnavailable() {
			super(ERROR_NetworkUnavailable, "NetworkUnavailable", Domain, DomainName, "Network unavailable.");
		}
		public NetworkUnavailable(String details) { this(); this.details = details; }
	};
	
	public static class Timeout extends NuError {
		public Timeout() {
			super(ERROR_Timeout, "Timeout", Domain, DomainName, "Failure due to exceeding timeout");
		}
		public Timeout(String details) { this(); this.details = details; }
	};
	
}
