// A plain stand-in for SDL2's Java layer (org.libsdl.app), which no registry serves. It holds only
// what this project calls. It loads no native library (the game is not here): it logs the library
// names, lays the surface out, and logs the keys the game would have received under the tag "SDL".
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
	protected static ViewGroup mLayout;

	protected String[] getLibraries() {
		return new String[] {"SDL2", "main"};
	}

	protected SDLSurface createSDLSurface(Context context) {
		return new SDLSurface(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SDL", "libraries: " + String.join(", ", getLibraries()));
		mLayout = new RelativeLayout(this);
		mLayout.addView(createSDLSurface(this));
		setContentView(mLayout);
	}

	/**
	 * In SDL2 this is a native method that hands the key to the game; this stub only logs it.
	 */
	public static void onNativeKeyDown(int keycode) {
		Log.i("SDL", "key down " + keycode);
	}

	public static void onNativeKeyUp(int keycode) {
		Log.i("SDL", "key up " + keycode);
	}
}
