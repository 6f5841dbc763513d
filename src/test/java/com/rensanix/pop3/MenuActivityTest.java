/*
 * Checks MenuActivity's buttons and its crash page under Robolectric, finding views by their text
 * through the Views helpers. Before each test the update check is marked as just done, so due
 * answers false and the menu sends no request. The tests cover starting the game, cycling the
 * render height, the issue link and showing a crash dump once.
 */
package com.rensanix.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences settings;

	@Before
	public void noUpdateCheck() {
		settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// commit is used rather than apply, so the time is stored before the menu reads it.
		settings.edit().putLong("update_checked", System.currentTimeMillis()).commit();
	}

	private MenuActivity menu() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	@Test
	public void playStartsTheGameAndFinishesTheMenu() throws Exception {
		MenuActivity menu = menu();
		Views.button(menu, "PLAY").performClick();
		assertEquals(GameActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp-xxhdpi")
	public void resolutionCyclesTheHeightsTheScreenShows() throws Exception {
		// 1080x2400 pixels: 480, 540, 720, 900 and 1080 fit.
		Ui.MenuButton res = Views.button(menu(), "RESOLUTION");
		// mNote is read by reflection, because the button shows the height there.
		assertEquals("540p", Views.field(res, "mNote"));
		res.performClick();
		assertEquals(720, settings.getInt("render_height", 0));
		assertEquals("720p", Views.field(res, "mNote"));
		settings.edit().putInt("render_height", 1080).commit();
		res.performClick();
		// From 1080, the largest height that fits, a click wraps round to 480.
		assertEquals(480, settings.getInt("render_height", 0));
		settings.edit().putInt("render_height", 333).commit();
		// A stored height that is not in the list also moves to 480 on a click.
		res.performClick();
		assertEquals("480p", Views.field(res, "mNote"));
	}

	@Test
	public void reportAProblemOpensTheIssueForm() throws Exception {
		MenuActivity menu = menu();
		Views.button(menu, "REPORT A PROBLEM").performClick();
		Intent view = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		// Clearing the query leaves only the page's address to compare; the form's prefilled text
		// is in the query.
		assertEquals("https://git.example/popww/issues/new", uri.buildUpon().clearQuery().toString());
		// 0.1.8 is the version that the app under test reports.
		assertTrue(uri.getQueryParameter("body").contains("**App version:** 0.1.8\n"));
	}

	@Test
	public void aCrashDumpIsOfferedOnceBeforeTheMenu() throws Exception {
		File dir = app.getExternalFilesDir(null);
		try (PrintWriter w = new PrintWriter(new File(dir, "last_log.txt"))) {
			// Each println adds a whitespace-only line after its entry, so the log has 260 lines.
			for (int i = 0; i < 130; i++) w.println("log " + i + "\n  ");
		}
		File crash = new File(dir, "crash.txt");
		try (PrintWriter w = new PrintWriter(crash)) {
			w.println("java.lang.IllegalStateException: boom");
		}
		MenuActivity menu = menu();
		assertTrue(Views.texts(menu).contains("THE GAME CLOSED UNEXPECTEDLY"));
		// The dump is deleted as soon as it is shown, so it is offered only once.
		assertFalse(crash.exists());
		Views.button(menu, "COPY REPORT").performClick();
		String report = ((ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(report.contains("\njava.lang.IllegalStateException: boom\n"));
		// The report keeps the log from entry 10 to entry 129 and ends on that entry, without the
		// whitespace line after it.
		assertTrue(report.contains("\nlog 10\n") && report.endsWith("\nlog 129\n"));
		assertFalse(report.contains("\nlog 9\n"));
		Views.button(menu, "CONTINUE").performClick();
		assertNotNull(Views.button(menu, "PLAY"));

		// An empty crash.txt is written for the second part.
		new PrintWriter(crash).close();
		menu = menu();
		// The first back press leaves the menu open with PLAY; only the second back press finishes
		// it.
		menu.onBackPressed();
		assertNotNull(Views.button(menu, "PLAY"));
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}
}
