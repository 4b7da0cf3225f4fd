/*
 * Native methods through which Java forwards input to native code: touch, key, joystick, trackball
 * and accelerometer events. It also sets device and feature flags used by the native side. Every
 * flag is passed as an int rather than a boolean, so the native side decides how each value is
 * read.
 */
package com.briverio.game.natives;

public class InputMgr
{
	public static native void SetBuildType(int buildTypeID);
	public static native void ChangeKeyboardHidden(int hidden);
	/**
	 * x and y are ints, so touch positions reach native code as whole units, while pointerID keeps
	 * each finger's events apart during multi-touch.
	 */
	public static native void	AddTouchEvent(int type, int pointerID, int x, int y);
	public static native void	AddKeyEvent(int type, int keyCode);
	
	public static native void	SetAcceleration(float x, float y, float z);
	public static native void	AddJoystickEvent(int keyCode,float x,float y);
	public static native void	TrackballMove(float x,float y);
	public	static native void	TrackballPush();
	
	public	static native void SetIsIconiaTab(int isIconiaTab);										
	public static native void SetIsKindleFire(int isKindleFire);
	
	/**
	 * Both this method and SetIsNOOKColor name their parameter isNookColor, so go by the method
	 * name when deciding what to pass.
	 */
	public	static native void SetHasNookMNGList(int isNookColor);
	public	static native void SetIsNOOKColor(int isNookColor);
	public static native void BDAControllerPowerLow();
	public static native void BDAControllerConnected(int activeExtension);
	
	public static native void SetDisableMoga(int DisableMoga);
	public static native void SetDisableMarket(int disableGoiGame);
	public static native void SetDisableOF(int disableOF);
	

	public static native void SetHasLowPerformance(int hasLowPerformance);
	
	public static native void SetIsGamePadSupported(int isSupported);
	
	public static native void SetDisableSamsungController(int disableSamsungController);

	
	public static native void SetIsXperiaPlay(int isXperiaPlay);												 
	
}
