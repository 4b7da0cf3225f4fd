package com.zenlelor.nusdk.core;

/*
 * 
 * A class to look like a "function pointer" for normal callbacks.
 *  
 */

public abstract class NuCallBack {
	/**
	 * Takes no arguments and returns nothing, so any state must live in the subclass.
	 */
	abstract public void invoke();
}
