package com.briverio.game;

/** A key press or release, queued for the engine: its type is the KeyEvent action (down, up). */
public class MyKeyEvent {
	/**
	 * An Android key code; volume keys never arrive here.
	 */
	public int keyCode;
	public int type;

	public MyKeyEvent(int keyCode, int type) {
		this.keyCode = keyCode;
		this.type = type;
	}
}
