/*
 * Tests the update check end to end against a local HTTP server that is loaded by name and started
 * in serve, with "update_url" pointed at it. A release is made by creating an empty file named
 * after its version in the served folder, and the server answers the feed from those files. status
 * waits for the background check to replace the Checking text. The tests cover the menu's note and
 * the Download link, the same version, failures and the one-day interval.
 */
package com.rensanix.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File releases;
	private HttpServer server;

	/** The release-server stand-in in stubs/ serves a temp folder; update_url points at it. */
	@Before
	public void serve() throws Exception {
		releases = Files.createTempDirectory("releases").toFile();
		// Port 0 lets the system pick a free port, and the URL is built from the address read back
		// from the server.
		server = (HttpServer) Class.forName("ReleaseServer")
				.getMethod("start", int.class, File.class).invoke(null, 0, releases);
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("update_url", "http://" + server.getAddress().getHostString() + ":"
						+ server.getAddress().getPort() + "/popww/releases/latest").commit();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void release(String version) throws Exception {
		// The version is carried in the file's name, and the Download link ends with that name.
		new File(releases, "popww-" + version + ".apk").createNewFile();
	}

	/** The status line of an UpdateActivity once its check has answered. */
	private String status(UpdateActivity update) throws Exception {
		// Index 2 is the status line, after the heading and the installed-version line.
		Views.await(() -> !Views.texts(update).get(2).startsWith("Checking"));
		return Views.texts(update).get(2);
	}

	@Test
	public void theMenuNotesANewerReleaseAndTheUpdatePageOpensIt() throws Exception {
		// The menu checks once per process: forget an earlier test's check.
		Field checked = MenuActivity.class.getDeclaredField("sChecked");
		Field found = MenuActivity.class.getDeclaredField("sUpdate");
		checked.setAccessible(true);
		found.setAccessible(true);
		// Both statics are reset so that this MenuActivity runs its check again.
		checked.setBoolean(null, false);
		found.set(null, null);
		release("0.1.9");
		// 0.1.10 must win over 0.1.9, which needs the number-by-number comparison.
		release("0.1.10");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		String note = "Version 0.1.10 is available: tap Check for updates";
		Views.await(() -> Views.texts(menu).contains(note));

		Views.button(menu, "CHECK FOR UPDATES").performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
		assertEquals("Version 0.1.10 is available", status(update));
		Views.button(update, "DOWNLOAD").performClick();
		Intent view = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/popww-0.1.10.apk"));

		update.onBackPressed();
		assertEquals(MenuActivity.class.getName(),
				shadowOf(update).getNextStartedActivity().getComponent().getClassName());
		assertTrue(update.isFinishing());
	}

	@Test
	public void theSameVersionIsTheLatest() throws Exception {
		// 0.1.8 matches the tested app's version, so it is not newer.
		release("0.1.8");
		UpdateActivity update = Robolectric.setupActivity(UpdateActivity.class);
		assertEquals("This is the latest version.", status(update));
		// The Download button stays hidden, so none is found.
		assertEquals(null, Views.button(update, "DOWNLOAD"));
	}

	@Test
	public void noReleaseOrNoServerIsAFailedCheck() throws Exception {
		String failed = "The check failed. Check the connection and try again later.";
		// With nothing in the folder the feed fails, and after the server stops the connection
		// fails; both show the same text.
		assertEquals(failed, status(Robolectric.setupActivity(UpdateActivity.class)));
		server.stop(0);
		assertEquals(failed, status(Robolectric.setupActivity(UpdateActivity.class)));
	}

	@Test
	public void aCheckIsDueADayAfterTheLast() throws Exception {
		release("0.1.8");
		assertTrue(UpdateActivity.due(app));
		// check returns null for the same version but still records the time, so due turns false.
		assertEquals(null, UpdateActivity.check(app));
		assertFalse(UpdateActivity.due(app));
		// The app reads the wall clock, so the recorded check is moved back instead.
		SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		long checked = settings.getLong("update_checked", 0);
		settings.edit().putLong("update_checked", checked - Duration.ofHours(23).toMillis()).commit();
		assertFalse(UpdateActivity.due(app));
		// Moving the time back exactly one day meets the >= test in due.
		settings.edit().putLong("update_checked", checked - Duration.ofDays(1).toMillis()).commit();
		assertTrue(UpdateActivity.due(app));
	}
}
