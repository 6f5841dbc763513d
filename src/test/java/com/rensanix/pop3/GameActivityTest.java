/*
 * Drives GameActivity and its TouchOverlay under Robolectric on a 470 by 320 dp mdpi landscape
 * screen, where one dp is one pixel, so touch positions are plain pixel numbers. start builds the
 * activity, runs pending main-looper work and finds the overlay. touch builds multi-finger events
 * and sends them straight to the overlay. keys() reads back the keys that reached the game from
 * the "SDL" log tag.
 */
package com.rensanix.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w470dp-h320dp-land-mdpi")
public class GameActivityTest {
	/**
	 * This is the default handler from before the test ran. restoreHandler puts it back so that
	 * one test's handler does not carry over into the next.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
	private GameActivity game;
	private TouchOverlay overlay;

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	private void start() {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Idling the main looper runs the work the activity posted during setup, so the overlay
		// exists and is laid out before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		overlay = Views.all(game.getWindow().getDecorView(), TouchOverlay.class).get(0);
	}

	/** The keys the game received, as the SDL stand-in logs them. */
	private static List<String> keys() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
			if (item.msg.startsWith("key ")) out.add(item.msg);
		}
		return out;
	}

	/** A touch event with one finger per x, y pair, pointer ids 0, 1, ... */
	private void touch(int action, float... xy) {
		// Values come in x, y pairs, and an odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// For POINTER_DOWN and POINTER_UP, the caller encodes the index of the changing finger in
		// the high bits of action.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1,
				0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void theOverlayAndItsHiddenKnobStandOverTheSurface() {
		start();
		ViewGroup layout = (ViewGroup) overlay.getParent();
		// The surface comes first, the overlay above it and the knob on top, so the knob draws
		// over the overlay's buttons.
		assertTrue(layout.getChildAt(0) instanceof GameSurface);
		assertSame(overlay, layout.getChildAt(1));
		assertSame(overlay.knob(), layout.getChildAt(2));
		assertEquals(View.GONE, overlay.knob().getVisibility());
		assertEquals(470, overlay.getWidth());
	}

	@Test
	public void aCrashIsDumpedThenHandedToThePreviousHandler() throws Exception {
		List<Throwable> chained = new ArrayList<>();
		// This handler is set before start so that the activity's crash handler finds it and hands
		// the error on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
		start();
		Throwable boom = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		File crash = new File(game.getExternalFilesDir(null), "crash.txt");
		assertTrue(new String(Files.readAllBytes(crash.toPath()))
				.startsWith("java.lang.IllegalStateException: boom"));
		assertEquals(List.of(boom), chained);
	}

	@Test
	public void onlyANamedDeviceThatFailsTheTestIsRejected() {
		InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("keyboard");
		shadowOf((InputManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.INPUT_SERVICE)).addInputDevice(keyboard);
		// These two assertions set the rule: a name that no device has passes, and the registered
		// keyboard fails.
		assertTrue(GameActivity.isRealController("nothing by this name"));
		assertFalse(GameActivity.isRealController("keyboard"));
	}

	@Test
	public void theKnobSendsDirectionsWhileAButtonWorks() {
		start();
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		View knob = overlay.knob();
		assertEquals(View.VISIBLE, knob.getVisibility());
		// 100 minus half of the 120 dp knob.
		assertEquals(40f, knob.getX(), 0.5f);
		touch(MotionEvent.ACTION_MOVE, 70, 170);
		// Keycodes 51 and 29 are W and A: the move of -30,-30 is a diagonal up and to the left.
		assertEquals(List.of("key down 51", "key down 29"), keys());
		// Jump sits 80 dp in from the right and bottom edges.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				70, 170, 390, 240);
		// Lifting the second finger releases only Jump (62), and the stick keeps holding W and A.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				70, 170, 390, 240);
		// Moving to 70,200 makes dy 0, so up (51) goes up while left stays down; the final lift
		// then releases left.
		touch(MotionEvent.ACTION_MOVE, 70, 200);
		touch(MotionEvent.ACTION_UP, 70, 200);
		assertEquals(List.of("key down 51", "key down 29", "key down 62", "key up 62",
				"key up 51", "key up 29"), keys());
		assertEquals(View.GONE, knob.getVisibility());
	}

	@Test
	public void aControllerSetsTheTouchControlsAside() {
		start();
		touch(MotionEvent.ACTION_DOWN, 390, 240);
		// Jump (62) is held when the controller connects, so connecting sends its key-up.
		overlay.setControllerConnected(true);
		assertEquals(List.of("key down 62", "key up 62"), keys());
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		assertEquals(View.GONE, overlay.knob().getVisibility());
		// Touches made while a controller is connected add no keys and show no knob.
		assertEquals(2, keys().size());
		overlay.setControllerConnected(false);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		assertEquals(View.VISIBLE, overlay.knob().getVisibility());
	}
}
