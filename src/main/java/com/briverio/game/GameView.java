/*
 * Owns the GameRenderer, installs it as the surface's renderer, and queues every touch for it as a
 * MyTouchEvent. Multi-touch actions are reduced to three types (down, up and move), each tagged
 * with its pointer id.
 */
package com.briverio.game;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The game's GL view: its renderer runs the engine, and it queues each pointer's touches for it.
 */
public class GameView extends GLSurfaceView {
	public static Context game_context;

	GameRenderer mRenderer;

	public GameView(GameActivity activity) {
		super(activity);
		game_context = activity;
		mRenderer = new GameRenderer(activity.getAssets(), this);
		// setRenderer comes after setMainObject, so the renderer already has its activity when the
		// GL thread starts.
		mRenderer.setMainObject(activity);
		setRenderer(mRenderer);
		setFocusableInTouchMode(true);
	}

	/** Called from the GL thread: the view changes on the main thread. */
	public void ViewSetKeepScreenOn(final boolean keepScreenOn) {
		post(new Runnable() {
			public void run() {
				setKeepScreenOn(keepScreenOn);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// A move event carries every pointer, so each pointer gets its own move.
			for (int i = 0; i < event.getPointerCount(); i++) {
				queueTouch(event, i, MotionEvent.ACTION_MOVE);
			}
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			// Only the pointer at the action index is reported, and cancel counts as up. With two
			// fingers down, lifting the second gives one up for that finger's id.
			queueTouch(event, event.getActionIndex(), MotionEvent.ACTION_DOWN);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			queueTouch(event, event.getActionIndex(), MotionEvent.ACTION_UP);
		}
		return true;
	}

	private void queueTouch(MotionEvent event, int index, int type) {
		// Coordinates are truncated to int; the pointer id, not the index, identifies a finger
		// across events.
		mRenderer.queueTouchEvent(new MyTouchEvent((int) event.getX(index), (int) event.getY(index), type,
				event.getPointerId(index)));
	}
}
