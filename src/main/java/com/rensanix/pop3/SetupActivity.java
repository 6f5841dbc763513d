/*
 * Decides at launch whether the game's files are in app storage and, if they are not, lets the
 * player pick a ZIP that a background thread unpacks there before the menu opens. onCreate reads
 * the "manage" extra, MenuActivity.bundled and the manifest file. showPage builds the page and
 * keeps mStatus, which the unpack thread changes only through runOnUiThread. The manifest is
 * written last, after every entry has been copied, so its presence is what marks a finished import
 * on the next launch.
 */
package com.rensanix.pop3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The launcher: goes on to the menu once the game's files are there, and otherwise imports them
 * from a ZIP of the game's folder that the player picks. With the extra "manage" it always shows
 * its page, so the files can be replaced from the menu.
 */
public class SetupActivity extends Activity {
	private static final int PICK_ZIP = 1;

	private boolean mManage;
	private LinearLayout mRoot;
	private TextView mStatus;

	/** The imported files' relative paths, one a line, as the bundled manifest lists them. */
	private File manifest() {
		return new File(getExternalFilesDir(null), "game_manifest.txt");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManage = getIntent().getBooleanExtra("manage", false);
		// Without "manage", the page is skipped when either check passes. With "manage", the page
		// always shows, even when the files are in place.
		if (!mManage && (MenuActivity.bundled(this) || manifest().isFile())) {
			toMenu();
			return;
		}
		mRoot = Ui.page(this);
		showPage();
	}

	private void showPage() {
		Ui.clear(mRoot);
		Ui.heading(mRoot, "Game files");
		// On a first launch the tests show a count of 0 here, so the no-files text appears.
		int installed = MenuActivity.readLines(manifest()).size();
		mStatus = Ui.text(mRoot, installed > 0
				? installed + " game files are installed."
				: "No game files are installed. Choose a ZIP of the game's folder, made from "
						+ "your own copy of the game.", 15, Ui.SOFT);
		Ui.button(mRoot, "Choose ZIP", v -> startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("application/zip"), PICK_ZIP));
		if (mManage) Ui.button(mRoot, "Back", true, v -> onBackPressed());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result with no URI, leaves the page as it was.
		if (requestCode != PICK_ZIP || resultCode != RESULT_OK
				|| data == null || data.getData() == null) return;
		Uri zip = data.getData();
		mStatus.setText("Unpacking…");
		// Unpacking runs off the main thread, and every change to the views is posted back with
		// runOnUiThread.
		new Thread(() -> {
			try {
				unpack(zip);
				runOnUiThread(() -> {
					// In manage mode the page is rebuilt so the new count shows; otherwise the
					// import goes straight on to the menu.
					if (mManage) showPage();
					else toMenu();
				});
			} catch (IOException e) {
				runOnUiThread(() -> mStatus.setText(
						"That file could not be read as a ZIP of the game's files."));
			}
		}, "unpack").start();
	}

	/** Unpacks the archive into app storage, keeping its paths, then writes the manifest. */
	private void unpack(Uri zip) throws IOException {
		File root = getExternalFilesDir(null);
		List<String> names = new ArrayList<>();
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = getContentResolver().openInputStream(zip);
				ZipInputStream entries = new ZipInputStream(in)) {
			for (ZipEntry e; (e = entries.getNextEntry()) != null; ) {
				// Directory entries are skipped, and mkdirs below makes each file's folders, so an
				// archive without folder entries still unpacks.
				if (e.isDirectory()) continue;
				File out = new File(root, e.getName());
				out.getParentFile().mkdirs();
				try (OutputStream o = new FileOutputStream(out)) {
					for (int n; (n = entries.read(buf)) > 0; ) o.write(buf, 0, n);
				}
				names.add(e.getName());
				// done is copied into a final local so that the posted lambda shows this entry's
				// count and not a later one.
				int done = names.size();
				runOnUiThread(() -> mStatus.setText("Unpacking… " + done + " files"));
			}
		}
		// A file that is not a ZIP gives no entries here rather than an error, so this check turns
		// it into the IOException that shows the refusal text and leaves no manifest.
		if (names.isEmpty()) throw new IOException("no files in the archive");
		try (PrintWriter w = new PrintWriter(manifest(), "UTF-8")) {
			for (String name : names) w.println(name);
		}
	}

	@Override
	public void onBackPressed() {
		// From the manage page, Back returns to the menu, because the menu finished itself when it
		// opened this page.
		if (mManage) toMenu();
		else super.onBackPressed();
	}

	private void toMenu() {
		startActivity(new Intent(this, MenuActivity.class));
		finish();
	}
}
