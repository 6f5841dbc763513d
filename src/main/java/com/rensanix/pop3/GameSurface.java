/*
 * Hands the native game the drawable surface after each size or format change, and withdraws it
 * when the surface is destroyed.
 */
package com.rensanix.pop3;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/**
 * Reports the surface to the game as it appears and goes away.
 */
public class GameSurface extends SDLSurface {
	public GameSurface(Context context) {
		super(context);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.surfaceChanged(holder, format, width, height);
		nativeSurfaceReady(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Runs before the superclass teardown, so the native side hears of it while the surface
		// still exists.
		nativeSurfaceGone();
		super.surfaceDestroyed(holder);
	}

	static native void nativeSurfaceReady(Object surface);
	static native void nativeSurfaceGone();
}
