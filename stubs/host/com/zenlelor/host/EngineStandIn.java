// Stand-in for the game's native engine (the library behind com.briverio.game.natives.* and
// AsyncHttpRequest.RequestEnded), which is not in the tree: Robolectric shadows, listed under shadows= in
// robolectric.properties, take the engine's calls. Each call is recorded with its arguments, where a test can
// read it, and printed.
package com.zenlelor.host;

import com.briverio.game.AsyncHttpRequest;
import com.briverio.game.natives.FileMgr;
import com.briverio.game.natives.Game;
import com.briverio.game.natives.InputMgr;
import com.briverio.game.natives.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows for the engine's classes: each shadowed static method only records its call,
 * so the engine draws nothing and sends nothing back. Only the recorded calls show what the game
 * sent it. record prints every call except Game.Update, Game.Render, Utils.SetSilent and
 * Utils.SetIsSilent.
 */
public class EngineStandIn {
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** The engine's calls so far, as "Class.Method(arguments)". */
	public static List<String> calls() {
		// Copying the list iterates it, so the list's lock is held, as
		// Collections.synchronizedList requires for iteration.
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	static void record(String method, Object... arguments) {
		String call = method + Arrays.toString(arguments).replace('[', '(').replace(']', ')');
		calls.add(call);
		if (!method.equals("Game.Update") && !method.equals("Game.Render") && !method.equals("Utils.SetSilent")
				&& !method.equals("Utils.SetIsSilent")) {
			System.out.println("[engine] " + call);
		}
	}

	@Implements(Game.class)
	public static class ShadowGame {
		@Implementation protected static void Init() { record("Game.Init"); }
		@Implementation protected static void Update() { record("Game.Update"); }
		@Implementation protected static void Render() { record("Game.Render"); }
		@Implementation protected static void Pause() { record("Game.Pause"); }
		@Implementation protected static void Resume() { record("Game.Resume"); }
		@Implementation protected static void Stop() { record("Game.Stop"); }
		@Implementation protected static void PauseAudio() { record("Game.PauseAudio"); }
		@Implementation protected static void ResumeAudio() { record("Game.ResumeAudio"); }
		@Implementation protected static void ReloadTextures() { record("Game.ReloadTextures"); }
	}

	@Implements(InputMgr.class)
	public static class ShadowInputMgr {
		@Implementation protected static void SetBuildType(int id) { record("InputMgr.SetBuildType", id); }
		@Implementation protected static void ChangeKeyboardHidden(int hidden) { record("InputMgr.ChangeKeyboardHidden", hidden); }
		@Implementation protected static void AddTouchEvent(int type, int pointerID, int x, int y) { record("InputMgr.AddTouchEvent", type, pointerID, x, y); }
		@Implementation protected static void AddKeyEvent(int type, int keyCode) { record("InputMgr.AddKeyEvent", type, keyCode); }
		@Implementation protected static void AddJoystickEvent(int keyCode, float x, float y) { record("InputMgr.AddJoystickEvent", keyCode, x, y); }
		@Implementation protected static void SetIsIconiaTab(int value) { record("InputMgr.SetIsIconiaTab", value); }
		@Implementation protected static void SetIsKindleFire(int value) { record("InputMgr.SetIsKindleFire", value); }
		@Implementation protected static void SetHasNookMNGList(int value) { record("InputMgr.SetHasNookMNGList", value); }
		@Implementation protected static void SetIsNOOKColor(int value) { record("InputMgr.SetIsNOOKColor", value); }
		@Implementation protected static void SetDisableMoga(int value) { record("InputMgr.SetDisableMoga", value); }
		@Implementation protected static void SetDisableMarket(int value) { record("InputMgr.SetDisableMarket", value); }
		@Implementation protected static void SetDisableOF(int value) { record("InputMgr.SetDisableOF", value); }
		@Implementation protected static void SetDisableSamsungController(int value) { record("InputMgr.SetDisableSamsungController", value); }
		@Implementation protected static void SetIsXperiaPlay(int value) { record("InputMgr.SetIsXperiaPlay", value); }
	}

	@Implements(Utils.class)
	public static class ShadowUtils {
		@Implementation protected static void InitAll() { record("Utils.InitAll"); }
		@Implementation protected static void DestroyAll() { record("Utils.DestroyAll"); }
		@Implementation protected static void Register() { record("Utils.Register"); }
		@Implementation protected static void SetFreemium(int value) { record("Utils.SetFreemium", value); }
		@Implementation protected static void SetIsSilent(int value) { record("Utils.SetIsSilent", value); }
		@Implementation protected static void SetVersionName(String name) { record("Utils.SetVersionName", name); }
		@Implementation protected static void SetDUID(String name) { record("Utils.SetDUID", name); }
		@Implementation protected static void SetResolution(int x, int y) { record("Utils.SetResolution", x, y); }
		@Implementation protected static void SetSilent(int value) { record("Utils.SetSilent", value); }
		@Implementation protected static void PurchaseResponse(int marketPtr, String sku, int state, int flag) { record("Utils.PurchaseResponse", marketPtr, sku, state, flag); }
	}

	@Implements(FileMgr.class)
	public static class ShadowFileMgr {
		@Implementation protected static void SetApkPath(String path) { record("FileMgr.SetApkPath", path); }
		@Implementation protected static void SetDocDir(String path) { record("FileMgr.SetDocDir", path); }
		@Implementation protected static void SetAppDir(String path) { record("FileMgr.SetAppDir", path); }
	}

	@Implements(AsyncHttpRequest.class)
	public static class ShadowAsyncHttpRequest {
		@Implementation protected static void RequestEnded(String data, int id) { record("AsyncHttpRequest.RequestEnded", data, id); }
	}
}
