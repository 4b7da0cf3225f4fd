/*
 * Checks the render loop and the input path. After launch and a surface, the engine starts only
 * once the first frames are skipped. Touch, key and gamepad input must then reach InputMgr in
 * order, and the engine must pause and resume with the activity. Engine calls are read back from
 * EngineStandIn's recorded list and filtered by prefix.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;

import com.zenlelor.host.EngineStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private static List<String> calls(String prefix) {
		return EngineStandIn.calls().stream().filter(call -> call.startsWith(prefix)).toList();
	}

	/** A gamepad's sticks as Android reports them: the left one on X and Y, the right one on Z and RZ. */
	private static MotionEvent sticks(float leftX, float rightY) {
		MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
		axes.setAxisValue(MotionEvent.AXIS_X, leftX);
		axes.setAxisValue(MotionEvent.AXIS_RZ, rightY);
		long now = SystemClock.uptimeMillis();
		// One pointer from a joystick source. Only X and RZ are set, so left Y and right X read 0.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { axes }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void framesStartTheEngineOnceAndPassTheInputInOrder() throws Exception {
		GameActivity game = device.launch();
		device.surface(game);
		// Seven frames pass without Game.Init; the eighth frame starts the engine.
		device.frames(game, 7); // the frames skipped after the start
		assertEquals(List.of(), calls("Game.Init"));

		device.frames(game, 1);
		long now = SystemClock.uptimeMillis();
		// A touch at (120, 340) must become AddTouchEvent(0, 0, 120, 340); the 0 after the first
		// matches ACTION_DOWN's value of 0.
		game.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		game.dispatchGenericMotionEvent(sticks(0.5f, -1f)); // a gamepad's left stick right, right stick up
		device.frames(game, 2);

		assertEquals(List.of("Game.Init()"), calls("Game.Init"));
		assertEquals(List.of("Utils.SetResolution(800, 480)"), calls("Utils.SetResolution"));
		assertEquals(List.of("Utils.SetFreemium(1)"), calls("Utils.SetFreemium"));
		assertEquals(List.of("FileMgr.SetAppDir(" + GameActivity.writeFolderPath + "/assets)",
				"FileMgr.SetDocDir(" + GameActivity.writeFolderPath + ")",
				"FileMgr.SetApkPath(" + game.getApplicationInfo().sourceDir + ")"), calls("FileMgr"));
		assertEquals(List.of("InputMgr.AddTouchEvent(0, 0, 120, 340)"), calls("InputMgr.AddTouchEvent"));
		// The menu key, code 82, arrives as a down event (0) and then an up event (1).
		assertEquals(List.of("InputMgr.AddKeyEvent(0, 82)", "InputMgr.AddKeyEvent(1, 82)"), calls("InputMgr.AddKeyEvent"));
		// Of the ten frames run, only frames 8, 9 and 10 render; the seven skipped frames render
		// nothing.
		assertEquals(3, calls("Game.Render").size());
		// The stick state is sent on each of the two frames after it was set: stick 0 (left) with
		// x 0.5, then stick 1 (right) with y -1.0, twice over.
		assertEquals(List.of("InputMgr.AddJoystickEvent(0, 0.5, 0.0)", "InputMgr.AddJoystickEvent(1, 0.0, -1.0)",
				"InputMgr.AddJoystickEvent(0, 0.5, 0.0)", "InputMgr.AddJoystickEvent(1, 0.0, -1.0)"),
				calls("InputMgr.AddJoystickEvent"));
		game.dispatchGenericMotionEvent(sticks(0, 0)); // at rest
		device.frames(game, 1);
		// Sticks at rest send nothing more, so the count stays at four.
		assertEquals(4, calls("InputMgr.AddJoystickEvent").size());

		device.pause(game);
		device.resume(game);
		// Pause and resume each reach the engine once, in that order.
		assertEquals(List.of("Game.Pause()", "Game.Resume()"), EngineStandIn.calls().stream()
				.filter(call -> call.equals("Game.Pause()") || call.equals("Game.Resume()")).toList());
	}
}
