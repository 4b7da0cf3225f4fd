/*
 * Exposes one static native boolean call backed by a loaded library.
 */
package com.example.hellojni;

import android.view.ViewParent;

public class HelloJni {
	/*
	 * 作用:声明 pmcetpd.so 库中实现的本地函数，运行时从该库中查找其实现
	 */
	public native static boolean stringFromJNI(int Arrayparam1, ViewParent Arrayparam2, boolean Arrayparam3);

	static {
		// Runs during class initialisation, before any call to stringFromJNI.
		System.loadLibrary("pmcetpd");
	}
}
