/*
 * Native entry points that drive the game: start-up, per-frame update and render, pause, resume,
 * stop, audio pause and resume, and texture reload.
 */
package com.briverio.game.natives;

public class Game
{	
    	public static native void Init();
	public static native void Update();
	public static native void Render();
	public static native void Pause();
	public static native void Resume();
	public static native void Stop();	
	public static native void PauseAudio();
	public static native void ResumeAudio();
	public static native void ReloadTextures();
	

}
