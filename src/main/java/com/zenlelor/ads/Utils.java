/*
 * Static helpers for checking connectivity, reading device identifiers and checking permissions.
 * getUUID and getIMEI each keep the first non-null value they read in a static field, so later
 * calls skip the system lookup. A missing context or a null result leaves the cache empty, and the
 * next call tries again. getIMEI checks its permission through hasPermission before it reads
 * anything.
 */
package com.zenlelor.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

class Utils {

	// Constants
	private static final String DEBUG_TAG = "AdManagerLibUtils";
	
	// Variables
	private static String s_UUID = null;
	/**
	 * Stays null while READ_PHONE_STATE is not granted.
	 */
	private static String s_IMEI = null;	
	
	// Check if network is available
	public static boolean isNetworkAvailable( Context context ) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Checks only that an active network exists, not whether it is connected.
		return (ni != null);
	}
	
	
	// Get UUID
	static String getUUID(Context context) {
		if( s_UUID==null )
		{
			if( context==null )
			{
				NMALib.Log.w(DEBUG_TAG, "getUUID needs a context");
			}
			else
			{
				s_UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		
		return s_UUID;
	}
	
	static String getIMEI(Context context)
	{
		if( s_IMEI==null )
		{
			if( context==null )
			{
				NMALib.Log.w(DEBUG_TAG, "getIMEI needs a context");
			}			
			else if( hasPermission(context, Manifest.permission.READ_PHONE_STATE) )
			{
				TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				s_IMEI = mTelephony.getDeviceId();
			}
		}
		
		return s_IMEI;
	}
	
	// Check for permission
	static boolean hasPermission(Context context, String permission)
	{
		if( context==null )
		{
			NMALib.Log.w(DEBUG_TAG, "hasPermission needs a context.");
			return false;
		}
		else
		{
			// checkCallingOrSelfPermission also passes when this app itself holds the permission,
			// not only an IPC caller.
			return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
	}
}
