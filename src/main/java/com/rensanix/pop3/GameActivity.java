package com.rensanix.pop3;

import android.content.Context;
import android.hardware.input.InputManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {

	@Override
	protected String[] getLibraries() {
		return new String[] {"SDL2", "pop3"};
	}

	@Override
	protected SDLSurface createSDLSurface(Context context) {
		return new GameSurface(context);
	}

	/**
	 * This is true from the end of onCreate until after super.onDestroy.
	 */
	static boolean sRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keep the previous handler in the chain. The dump lands on app
		// storage so the menu can offer it to the user after a restart.
		Thread.UncaughtExceptionHandler chained =
				Thread.getDefaultUncaughtExceptionHandler();
		// The path is resolved here, on the main thread, so the handler does no context lookups
		// while the process is failing.
		final File crashFile = new File(getExternalFilesDir(null), "crash.txt");
		// The dump is written first, then the previous handler runs. A failed write is ignored, so
		// chaining still happens.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			try (PrintWriter out = new PrintWriter(crashFile)) {
				error.printStackTrace(out);
			} catch (IOException ignored) {}
			if (chained != null) {
				chained.uncaughtException(thread, error);
			}
		});
		// Internal render resolution, read by the game from $RC_RENDER_HEIGHT.
		try {
			// This is set before super.onCreate so the value is in the process environment before
			// the game starts. The default 540 must match the menu's default for "render_height".
			Os.setenv("RC_RENDER_HEIGHT",
					Integer.toString(getSharedPreferences("settings", MODE_PRIVATE)
							.getInt("render_height", 540)), true);
		} catch (ErrnoException ignored) {}
		super.onCreate(savedInstanceState);
		sRunning = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Let frames fill the display under the notch / camera cutout.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
				: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(lp);
		if (System.getenv("RC_NETPLAY") != null) {
			// Keep the wifi radio from sleeping during a network session.
			WifiManager wm =
					(WifiManager) getApplicationContext()
							.getSystemService(WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "pop3");
			mWifiLock.acquire();
		}
		// Without a layout there is no overlay and no input listener. onPause, onResume and
		// onDestroy tolerate that state.
		if (mLayout == null) return;
		// Touch controls on top of the game surface, plus the floating knob.
		mOverlay = new TouchOverlay(this);
		mLayout.addView(mOverlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The knob starts as a hidden 2x2 view on top of the overlay.
		mLayout.addView(mOverlay.knob(), new ViewGroup.LayoutParams(2, 2));
		mOverlay.knob().setVisibility(View.GONE);
		mInput = (InputManager) getSystemService(INPUT_SERVICE);
		mInput.registerInputDeviceListener(this, null);
		// The listener reports only later changes, so the current devices are checked once here.
		updateOverlay();
	}

	/** Tell the game whether it is on screen. */
	static native void nativeForeground(boolean on);

	/** Called when the game reaches its menu; nothing to do here. */
	static void reachedMenu(Context context) {
	}

	private TouchOverlay mOverlay;
	private InputManager mInput;
	private WifiManager.WifiLock mWifiLock;

	@Override
	protected void onPause() {
		// The game is told first, before SDL pauses. If the library or symbol is missing, the
		// error is swallowed so the lifecycle continues.
		try { nativeForeground(false); } catch (UnsatisfiedLinkError ignored) {}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The game is told only after SDL has resumed.
		try { nativeForeground(true); } catch (UnsatisfiedLinkError ignored) {}
	}

	@Override
	protected void onDestroy() {
		if (mInput != null) mInput.unregisterInputDeviceListener(this);
		// A reference-counted lock that is released while not held throws, so it is released only
		// while held.
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		super.onDestroy();
		sRunning = false;
		// A netplay session is torn down by exiting the process.
		if (System.getenv("RC_NETPLAY") != null) {
			// This runs after super.onDestroy and sRunning are done, so no later cleanup is
			// skipped.
			System.exit(0);
		}
	}

	/** True for a physical controller, not a keyboard or media buttons. */
	private static boolean isController(InputDevice dev) {
		// Virtual and built-in devices never count as controllers.
		if (dev == null || dev.isVirtual() || !dev.isExternal()) return false;
		if ((dev.getSources() & InputDevice.SOURCE_GAMEPAD)
				!= InputDevice.SOURCE_GAMEPAD) return false;
		// Require both A and B buttons.
		boolean[] hasBtns = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_A,
				KeyEvent.KEYCODE_BUTTON_B);
		// hasKeys answers in argument order: [0] is A and [1] is B.
		return hasBtns[0] && hasBtns[1];
	}

	/** False only if every device with this name fails the controller test. */
	static boolean isRealController(String name) {
		// A name with no matching device yields true, so only a confirmed mismatch rejects it.
		// With two devices named the same, one passing the test is enough.
		boolean sawNamed = false;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice dev = InputDevice.getDevice(id);
			if (dev == null || !name.equals(dev.getName())) continue;
			if (isController(dev)) return true;
			sawNamed = true;
		}
		if (sawNamed) Log.i("pop3", "not a controller: " + name);
		return !sawNamed;
	}

	/**
	 * The overlay hides or shows its controls based on whether any device passes isController.
	 */
	private void updateOverlay() {
		boolean pad = false;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice dev = InputDevice.getDevice(id);
			if (isController(dev)) {
				pad = true;
				Log.i("pop3", "controller: " + dev.getName());
			}
		}
		if (mOverlay != null) mOverlay.setControllerConnected(pad);
	}

	@Override public void onInputDeviceAdded(int id) { updateOverlay(); }
	@Override public void onInputDeviceRemoved(int id) { updateOverlay(); }
	@Override public void onInputDeviceChanged(int id) { updateOverlay(); }
}
