/*
 * Stores the C2DM registration id, the time it last changed and the retry backoff in one private
 * shared-preferences file. Each accessor reopens that file through prefs, so the class keeps no
 * state of its own. Setting the id also stamps the change time. Clearing just sets an empty
 * string, so an empty id, which is also what getRegistrationId returns before anything is stored,
 * means no registration.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

//**************************************************************************************************/
// CLASS: C2DMessaging
//
// Keeps the C2DM registration id and the registration retry backoff in the shared preferences.
//**************************************************************************************************/
public class C2DMessaging {
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
	private static final String BACKOFF = "backoff";
	/**
	 * Backoff in milliseconds (30 seconds), returned by getBackoff until setBackoff has stored a
	 * value.
	 */
	private static final long DEFAULT_BACKOFF = 30000;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String registrationId) {
		// The id and its change time go into one editor and one commit, so they are written
		// together; commit writes synchronously before returning.
		prefs(context).edit().putString(REGISTRATION_ID, registrationId)
				.putLong(LAST_REGISTRATION_CHANGE, System.currentTimeMillis()).commit();
	}

	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	public static long getBackoff(Context context) {
		return prefs(context).getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		prefs(context).edit().putLong(BACKOFF, backoff).commit();
	}
}
