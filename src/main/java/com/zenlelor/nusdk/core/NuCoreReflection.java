package com.zenlelor.nusdk.core;

import android.content.Context;

import java.io.File;

/**
 * Access to the external storage directories of the Context; null when they cannot be had.
 */
public class NuCoreReflection {

	/**
	 * Null both when the Context throws and when it has no such directory, so callers must check
	 * for null either way.
	 */
	public static File getExternalCacheDir(Context context) {
		try {
			return context.getExternalCacheDir();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The type goes straight to the Context; any exception it throws gives null.
	 */
	public static File getExternalFilesDir(Context context, String type) {
		try {
			return context.getExternalFilesDir(type);
		} catch (Exception e) {
			return null;
		}
	}
}
