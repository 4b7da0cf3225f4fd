/*
 * Native hooks that pass the package path, document directory and app directory to native code.
 */
package com.briverio.game.natives;

public class FileMgr
{
	public static native void SetApkPath(String path);
	public static native void SetDocDir(String path);
	public static native void SetAppDir(String path);
}
