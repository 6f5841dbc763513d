/*
 * Runs SetupActivity from the launcher intent and from the menu's Game files button under
 * Robolectric, with the app's external files folder as storage. pick answers the picker request
 * with a file URI and waits for the unpack thread to end, either by leaving for the menu or by
 * replacing the Unpacking text. Each test starts with an update check marked as done, so opening
 * the menu makes no request.
 */
package com.rensanix.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-mdpi")
public class SetupActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File storage = app.getExternalFilesDir(null);
	private final File manifest = new File(storage, "game_manifest.txt");

	/** No update check leaves this machine when a test opens the menu. */
	@Before
	public void noUpdateCheck() {
		app.getSharedPreferences("settings", 0).edit()
				.putLong("update_checked", System.currentTimeMillis()).commit();
	}

	/** Starts the app as its launcher icon does. */
	private SetupActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent carries no "manage" extra, so the activity decides for itself
		// whether to show its page.
		return Robolectric.buildActivity(SetupActivity.class, launcher).setup().get();
	}

	private static void assertStarted(Class<?> expected, Activity from) {
		assertEquals(expected.getName(),
				shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		assertTrue(from.isFinishing());
	}

	/** Picks a file as the document picker would, and waits for the import to end. */
	private void pick(SetupActivity setup, File file) throws Exception {
		Views.button(setup, "CHOOSE ZIP").performClick();
		ShadowActivity.IntentForResult request = shadowOf(setup).getNextStartedActivityForResult();
		// The request must be an open-document pick limited to ZIP files.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		assertEquals("application/zip", request.intent.getType());
		shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		// Index 1 is the status line under the heading. The wait ends on either outcome, because a
		// refusal keeps the activity open.
		Views.await(() -> setup.isFinishing() || !Views.texts(setup).get(1).startsWith("Unpacking"));
	}

	/** Also the app's start here: the pages it shows are saved under target/screens. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLauncherImportsAZipThenOpensTheMenu() throws Exception {
		SetupActivity setup = launch();
		assertEquals(List.of("GAME FILES", "No game files are installed. Choose a ZIP of the "
				+ "game's folder, made from your own copy of the game."),
				Views.texts(setup).subList(0, 2));
		save(setup, "setup");

		File zip = File.createTempFile("game", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The directory entry must stay out of the manifest; only the two files go in, in
			// archive order.
			out.putNextEntry(new ZipEntry("game/"));
			out.putNextEntry(new ZipEntry("game/data.bin"));
			out.write(new byte[] {1, 2, 3});
			out.putNextEntry(new ZipEntry("game/levels/one.lvl"));
			out.write("level".getBytes());
		}
		pick(setup, zip);
		assertEquals(List.of("game/data.bin", "game/levels/one.lvl"), MenuActivity.readLines(manifest));
		// data.bin holds the three bytes that were written, so the copy loop took every byte.
		assertEquals(3, new File(storage, "game/data.bin").length());
		assertEquals("level", Files.readString(new File(storage, "game/levels/one.lvl").toPath()));
		assertStarted(MenuActivity.class, setup);
		// The menu is set up on its own here so that its page can be saved too.
		save(Robolectric.setupActivity(MenuActivity.class), "menu");
	}

	private static void save(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		// The decor view is drawn into a bitmap of its own size; the NATIVE graphics mode on this
		// test does the drawing.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void installedFilesGoStraightToTheMenu() throws Exception {
		// A manifest with a single line is enough to skip the page.
		new PrintWriter(manifest).append("game/data.bin\n").close();
		assertStarted(MenuActivity.class, launch());
	}

	@Test
	public void aFileThatIsNotAZipIsRefused() throws Exception {
		File text = File.createTempFile("notes", ".zip");
		// This is text in a file named .zip: no entries are found in it, so the import is refused.
		Files.writeString(text.toPath(), "not an archive\n");
		SetupActivity setup = launch();
		pick(setup, text);
		assertEquals("That file could not be read as a ZIP of the game's files.",
				Views.texts(setup).get(1));
		// The refusal leaves no manifest, so the next launch still shows this page.
		assertFalse(manifest.exists());
		assertFalse(setup.isFinishing());
	}

	@Test
	public void theMenuOpensTheFilesPageWhichCountsThemAndGoesBack() throws Exception {
		// The blank line is not counted: four lines, three files.
		new PrintWriter(manifest).append("a\nb\n\nc\n").close();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Views.button(menu, "GAME FILES").performClick();
		// The menu finishes itself when it opens the page, which is why Back here starts the menu
		// again.
		Intent manage = shadowOf(menu).getNextStartedActivity();
		assertTrue(menu.isFinishing());
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, manage).setup().get();
		assertEquals("3 game files are installed.", Views.texts(setup).get(1));
		setup.onBackPressed();
		assertStarted(MenuActivity.class, setup);
	}
}
