/*
 * Adapts the game's Renderer interface to the platform renderer: setRenderer wraps it in an
 * anonymous platform renderer that forwards each callback on the GL thread.
 */
package com.briverio.game;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The platform's GLSurfaceView, with the game's renderer: its onDrawFrame answers whether the frame is to be
 * shown.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	/**
	 * Has the same callbacks as the platform renderer, except that onDrawFrame returns a boolean.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		boolean onDrawFrame(GL10 gl);
	}

	public GLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(final Renderer renderer) {
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl) {
				renderer.onDrawFrame(gl);
			}
		});
	}
}
