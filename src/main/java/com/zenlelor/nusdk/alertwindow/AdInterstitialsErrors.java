/*
 * Defines the error codes and NuError subclasses that the interstitial-ad code reports through
 * NuCore.notifyErrorListener. For example, Initialize is raised when updateAds runs before init,
 * NetworkConnection carries the connection's error, and NoAdSourceProvided names the entry ID that
 * has no source. Each subclass pairs one code constant with its name, the module's domain id and
 * name, and a default message.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

public class AdInterstitialsErrors {
	/**
	 * The id comes from the AdInterstitials module entry, while DomainName is the same package
	 * string that AlertWindowErrors uses, so only this id differs between the two sets of errors.
	 */
	public static final int		Domain = Config.eNuModule.AdInterstitials.getId();
	public static final String	DomainName = "com.zenlelor.nusdk.alertwindow";

	// Error Codes
	/**
	 * Define module specific errors starting from one.
	 */ 
	public static final int ERROR_None					= 0;
	/**
	 * Codes run upward from one, with zero kept for None; each code below is matched by exactly
	 * one subclass of the same name.
	 */
	public static final int ERROR_Initialize			= 1;
	public static final int ERROR_CoreNotInitialized	= 2;
	public static final int ERROR_NetworkConnection		= 3;
	public static final int ERROR_NoAdAvailable			= 4;
	public static final int ERROR_NoAdSourceProvided	= 5;
	public static final int ERROR_AdInterstitialNotReadyToShow = 6;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Error Types
	//////////////////////////////////////////////////////////////////////////////////////////
	public static class None extends NuError {
		public None() {
			super( ERROR_None, "None", Domain, DomainName, "" );
		}
		/**
		 * Runs the no-argument constructor first so the code, name and domain are set, then
		 * replaces details with the caller's text; every subclass here follows this same pattern.
		 */
		public None( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class Initialize extends NuError {
		public Initialize() {
			super( ERROR_Initialize, "Initialize", Domain, DomainName, "Failed to initialize." );
		}
		public Initialize( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class CoreNotInitialized extends NuError {
		public CoreNotInitialized() {
			super( ERROR_CoreNotInitialized, "CoreNotInitialized", Domain, DomainName, "Core is not initialized" );
		}
		public CoreNotInitialized( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class NetworkConnection extends NuError {
		public NetworkConnection() {
			super( ERROR_NetworkConnection, "NetworkConnection", Domain, DomainName, "" );
		}
		public NetworkConnection( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class NoAdAvailable extends NuError {
		public NoAdAvailable() {
			super( ERROR_NoAdAvailable, "NoAdAvailable", Domain, DomainName, "" );
		}
		public NoAdAvailable( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class NoAdSourceProvided extends NuError {
		public NoAdSourceProvided() {
			super( ERROR_NoAdSourceProvided, "NoAdSourceProvided", Domain, DomainName, "" );
		}
		public NoAdSourceProvided( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class AdInterstitialNotReadyToShow extends NuError {
		public AdInterstitialNotReadyToShow() {
			super( ERROR_AdInterstitialNotReadyToShow, "AdInterstitialNotReadyToShow", Domain, DomainName, "" );
		}
		public AdInterstitialNotReadyToShow( String details ) {
			this();
			this.details = details;
		}
	}
}
