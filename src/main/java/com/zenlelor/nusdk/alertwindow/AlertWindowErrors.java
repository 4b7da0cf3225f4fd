/*
 * Declares the AlertWindow module's error codes and one NuError subclass for each, all sharing the
 * module's domain id and package name. Each no-argument constructor fixes the code, name and
 * default message, and the String constructor delegates to it before setting details.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuError;

/**
 * @brief Error codes for the AlertWindow module.
 */

public class AlertWindowErrors {
	/**
	 * The id comes from the AlertWindow module entry; AdInterstitialsErrors uses the same
	 * DomainName string, so only this id separates the two modules' errors.
	 */
	public static final int		Domain = Config.eNuModule.AlertWindow.getId();
	public static final String	DomainName = "com.zenlelor.nusdk.alertwindow";

	// Error Codes
	/**
	 * Define module specific errors starting from one.
	 */
	public static final int ERROR_None				= 0;
	public static final int ERROR_Failed			= 1;
	public static final int ERROR_Initialize		= 2;
	public static final int ERROR_InvalidParameter	= 3;
	public static final int ERROR_AlertError	= 4;

	//////////////////////////////////////////////////////////////////////////////////////////
	// Error Types
	//////////////////////////////////////////////////////////////////////////////////////////
	public static class None extends NuError {
		public None() {
			super( ERROR_None, "None", Domain, DomainName, "" );
		}
		public None( String details ) {
			this();
			this.details = details;
		}
	}

	public static class Failed extends NuError {
		public Failed() {
			// Unlike the other types, Failed's default message is a single space rather than empty
			// text.
			super( ERROR_Failed, "Failed", Domain, DomainName, " " );
		}
		public Failed( String details ) {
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

	public static class InvalidParameter extends NuError {
		public InvalidParameter() {
			super( ERROR_InvalidParameter, "InvalidParameter", Domain, DomainName, "Invalid parameter used." );
		}
		public InvalidParameter( String details ) {
			this();
			this.details = details;
		}
	}
	
	public static class AlertError extends NuError {
		public AlertError() {
			super( ERROR_AlertError, "AlertError", Domain, DomainName, "Failure with an Alert." );
		}
		public AlertError( String details ) {
			this();
			this.details = details;
		}
	}
}
