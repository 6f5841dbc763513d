/*
 * Test helpers walk an activity's view tree from its decor view to collect views of one type,
 * their texts, or a visible menu button matched by a reflected private label, and poll conditions
 * while Robolectric's main looper runs posted work.
 */
package com.rensanix.pop3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds the drawn menu's views and waits for the activities' background threads. */
final class Views {
	private Views() {}

	/**
	 * Pre-order and depth-first: each root comes before its children, so results follow the
	 * layout's order.
	 */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), type));
		}
		return out;
	}

	static List<String> texts(Activity a) {
		List<String> out = new ArrayList<>();
		for (TextView t : all(a.getWindow().getDecorView(), TextView.class)) {
			out.add(t.getText().toString());
		}
		return out;
	}

	/** A private field of a view, such as a MenuButton's label or note. */
	static Object field(Object o, String name) throws ReflectiveOperationException {
		// Looks only at the object's own class, so a field declared in a superclass throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The shown menu button whose (upper-case) label is given, or null. */
	static Ui.MenuButton button(Activity a, String label) throws ReflectiveOperationException {
		for (Ui.MenuButton b : all(a.getWindow().getDecorView(), Ui.MenuButton.class)) {
			// Hidden buttons are skipped, and a null or differently cased label never matches.
			if (b.getVisibility() == View.VISIBLE && label.equals(field(b, "mLabel"))) return b;
		}
		return null;
	}

	/** Runs the main looper until done holds, for up to five seconds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 passes of a 10 ms sleep give the five seconds, and idling runs the tasks that
		// background threads posted to the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
