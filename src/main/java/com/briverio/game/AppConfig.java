/*
 * Holds mutable static settings shared across the app: a build type chosen from the numbered
 * constants, switches for optional features, and the DEBUG_BUILD flag that ActivityUtils.LogD
 * checks before logging.
 */
package com.briverio.game;

public class AppConfig {
	
	public static int BUILD_TYPE_GOOGLE  = 0;
	public static int BUILD_TYPE_NOOK = 1;
	public static int BUILD_TYPE_AMAZON_IAP = 2;	
	public static int BUILD_TYPE_TMOBILE3PG = 3;	
	public static int BUILD_TYPE_SAMSUNG = 4;	
			

	
	/**
	 * Starts as BUILD_TYPE_GOOGLE, which is 0, and can be reassigned because it is not final.
	 */
	public static int buildType = BUILD_TYPE_GOOGLE;
	
	
	
	public static boolean DISABLE_OPEN_FEINT = true; 	
	public static boolean DISABLE_MARKET = false;
	public static boolean DISABLE_AMAZON_QA = true;
	public static boolean HAS_NOOK_MNG_LIST = false; 
	public static boolean DISABLE_MOGA = false;
	public static boolean DISABLE_SAMSUNG_CONTROLLER = true;   // set to false to allow Samsung Gamepad


	
	public static boolean firstResume = true;
	
	public static boolean IAP_DEVELOPMENT = false;

	
	public static boolean DEBUG_BUILD = false;
	

}
