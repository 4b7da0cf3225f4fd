package com.zenlelor.nusdk.core;

/*
 * 
 * A class to look like a "function pointer" for callbacks that return a boolean value.
 *  
 */

public abstract class NuBooleanCallBack {
	/**
	 * Takes no arguments; the meaning of the returned value is left to each caller.
	 */
	abstract public boolean invoke();
}
