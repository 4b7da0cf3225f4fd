package com.briverio.game;

/** A touch of one pointer, queued for the engine: its type is the MotionEvent action (down, up, move). */
public class MyTouchEvent {
	public int x;
	public int y;
	public int type;
	/**
	 * The MotionEvent pointer id, which stays the same for one finger from down to up.
	 */
	public int id;

	public MyTouchEvent(int x, int y, int type, int id) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.id = id;
	}
}
