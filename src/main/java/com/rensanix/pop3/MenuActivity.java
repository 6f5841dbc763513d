/*
 * Builds the launcher menu as pages redrawn into one root layout: at start it first shows any
 * crash dump the game left, then the main page with play, resolution, game files, update and
 * problem-report buttons. The resolution choice is saved under the same preference key the game
 * activity reads when it is created. A background update check runs at most once per process, and
 * its result is kept in a static field, so later menu instances show the note without checking
 * again. Back leaves only from the main page; from a sub-page it redraws the main page.
 */
package com.rensanix.pop3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends Activity {
	/** The game's display title. */
	private static final String GAME = "Prince of Persia: Warrior Within";
	/** The update check runs once per process. */
	private static boolean sChecked = false;
	/**
	 * Null until the background check finds a release; static, so it outlives this activity
	 * instance within the process.
	 */
	private static UpdateActivity.Release sUpdate = null;
	/** True on the top-level menu (not a sub-page), so Back may exit. */
	private boolean mMain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any page is drawn, since every helper adds its views to this root.
		mRoot = Ui.page(this);

		File crash = new File(getExternalFilesDir(null), "crash.txt");
		if (crash.isFile()) {
			// The crash page's Continue button then draws the main menu in the same root.
			showCrash(crash, this::showMain);
		} else {
			showMain();
		}
	}

	/** Offer the last crash dump to the user instead of failing silently. */
	private void showCrash(File crash, Runnable next) {
		mMain = false;
		Ui.clear(mRoot);
		Ui.heading(mRoot, "The game closed unexpectedly");
		text("Help get it fixed: share or copy the crash report and send it to "
				+ "the developer any way you like, on Reddit, GitHub or in a message. "
				+ "It has your phone model, Android version and the game's log; "
				+ "nothing personal.", 15, Ui.SOFT);
		// The report is read into memory before the dump is deleted, so each crash is offered only
		// once, even if the user leaves without sharing.
		String report = crashReport(crash);
		crash.delete();
		button("Share report", v -> {
			Intent send = new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, GAME + " crash report")
					.putExtra(Intent.EXTRA_TEXT, report);
			// If no app can receive the send, the exception is swallowed and the page stays as it
			// is.
			try { startActivity(Intent.createChooser(send, "Send the crash report")); }
			catch (ActivityNotFoundException e) { /* no share target installed */ }
		});
		button("Copy report", v -> {
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText(
							GAME + " crash report", report));
			Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
		});
		Ui.button(mRoot, "Continue", true, v -> next.run());
	}

	/**
	 * Builds a header line with the app version (or "?" if the lookup fails), maker, model,
	 * Android release and API level, and the chip vendor and model on API 31 and up, then the
	 * crash lines.
	 */
	private String crashReport(File crash) {
		StringBuilder sb = new StringBuilder(GAME + " crash report\n");
		String ver = "?";
		try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (Exception ignored) {}
		sb.append("App ").append(ver)
				.append(", ").append(Build.MANUFACTURER).append(' ')
				.append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE)
				.append(" (API ").append(Build.VERSION.SDK_INT).append(')');
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			sb.append(", ").append(Build.SOC_MANUFACTURER)
					.append(' ').append(Build.SOC_MODEL);
		}
		sb.append("\n\n");
		for (String l : readLines(crash)) sb.append(l).append('\n');
		// Only the tail of last_log, for context.
		List<String> log = readLines(new File(getExternalFilesDir(null), "last_log.txt"));
		sb.append("\nlog (last lines):\n");
		// Example: a 500-line log starts at index 380 and prints 120 lines, and a 50-line log
		// prints all of them. A missing log prints only the heading.
		for (int i = Math.max(0, log.size() - 120); i < log.size(); i++) {
			sb.append(log.get(i)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Returns each line trimmed and skips blank ones; on a missing or unreadable file it returns
	 * whatever was read so far, possibly nothing, instead of throwing.
	 */
	static List<String> readLines(File f) {
		List<String> out = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				new FileInputStream(f), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null; ) if (!l.trim().isEmpty()) out.add(l.trim());
		} catch (IOException ignored) {}
		return out;
	}

	@Override
	public void onBackPressed() {
		// Pages such as the crash page clear mMain, so Back returns to the main page instead of
		// closing the activity.
		if (mMain) super.onBackPressed();
		else showMain();
	}

	private LinearLayout mRoot;

	private TextView text(String s, int sp, int color) {
		return Ui.text(mRoot, s, sp, color);
	}

	private View button(String label, View.OnClickListener then) {
		return Ui.button(mRoot, label, then);
	}

	private void showMain() {
		// Set before drawing, so Back and the update callback both see that the main page is
		// showing.
		mMain = true;
		Ui.clear(mRoot);
		Ui.title(mRoot, "for Android");

		button("Play", v -> {
			startActivity(new Intent(this, GameActivity.class));
			finish();
		});

		// Resolution: cycle the render heights this phone's screen can show.
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Computed each time the main page is drawn; the click handler cycles through this
		// snapshot.
		final int[] res = resolutions();
		Ui.MenuButton resBtn = Ui.button(mRoot, "Resolution", true, null);
		resBtn.setNote(resolutionLabel(prefs.getInt("render_height", 540)));
		resBtn.setOnClickListener(v -> {
			// Re-read on each tap, so repeated taps advance from the last saved height. Example
			// with {480, 540, 720}: 540 becomes 720, 720 wraps to 480, and a stored 1080 not in
			// the list becomes 480.
			int cur = prefs.getInt("render_height", 540);
			int i = 0;
			while (i < res.length && res[i] != cur) i++;
			// An unknown stored height restarts at the first entry.
			int next = i < res.length ? res[(i + 1) % res.length] : res[0];
			// The game activity reads this key when it is created, so a change takes effect on the
			// next Play.
			prefs.edit().putInt("render_height", next).apply();
			resBtn.setNote(resolutionLabel(next));
		});

		// Shown only when the assets hold no payload; it opens the setup screen with the manage
		// flag set.
		if (!bundled(this)) {
			Ui.button(mRoot, "Game files", true, v -> {
				startActivity(new Intent(this, SetupActivity.class)
						.putExtra("manage", true));
				finish();
			});
		}

		Ui.button(mRoot, "Check for updates", true, v -> {
			startActivity(new Intent(this, UpdateActivity.class));
			finish();
		});

		Ui.button(mRoot, "Report a problem", true, v -> {
			String body = "**What happened:**\n\n\n"
					+ "**Phone:** " + Build.MANUFACTURER + " "
					+ Build.MODEL + "\n"
					+ "**Android:** " + Build.VERSION.RELEASE + "\n"
					+ "**App version:** " + UpdateActivity.currentVersion() + "\n";
			// The body is encoded as a query parameter, carrying the template text with the device
			// and version details.
			Uri uri = Uri.parse("https://git.example/popww/issues/new")
					.buildUpon().appendQueryParameter("body", body).build();
			try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
			}
		});

		// A release found earlier in this process is shown at once; otherwise a check starts only
		// if none has run yet and the update logic says one is due.
		if (sUpdate != null) showUpdateNote();
		else if (!sChecked && UpdateActivity.due(this)) {
			// Set before the thread starts, so redrawing the main page while a check is running
			// does not start a second check.
			sChecked = true;
			new Thread(() -> {
				try {
					UpdateActivity.Release r = UpdateActivity.check(this);
					// A null result or an IOException leaves sUpdate null with sChecked set, so
					// there is no retry this process. The note is added only if the main page is
					// still showing.
					if (r != null) runOnUiThread(() -> {
						sUpdate = r;
						if (mMain) showUpdateNote();
					});
				} catch (IOException ignored) {}
			}, "update-check").start();
		}
	}

	private void showUpdateNote() {
		TextView note = Ui.text(mRoot,
				"Version " + sUpdate.version + " is available: tap Check for updates",
				14, Ui.STEEL_LIGHT);
		note.setTypeface(note.getTypeface(), Typeface.BOLD);
	}

	/** Landscape screen {long, short} in pixels, nav/cutout included. */
	private int[] screenSize() {
		DisplayMetrics m = new DisplayMetrics();
		// Real metrics include system bars and cutout, so the short edge is the full physical
		// screen height in landscape.
		getWindowManager().getDefaultDisplay().getRealMetrics(m);
		return new int[] { Math.max(m.widthPixels, m.heightPixels),
				Math.min(m.widthPixels, m.heightPixels) };
	}

	/** Common landscape heights at or below the screen's short edge. */
	private int[] resolutions() {
		int[] common = { 480, 540, 720, 900, 1080, 1440 };
		int short_edge = screenSize()[1];
		int n = 0;
		// Copying the first n entries works only because common is sorted ascending. Example: a
		// short edge of 1080 keeps 480 through 1080, and an edge below 480 falls back to {540}.
		for (int r : common) if (r <= short_edge) n++;
		if (n == 0) return new int[] { 540 };
		int[] out = new int[n];
		for (int i = 0; i < n; i++) out[i] = common[i];
		return out;
	}

	private String resolutionLabel(int h) {
		return h + "p";
	}

	/** True if a full game payload is bundled in the APK assets. */
	static boolean bundled(Context context) {
		// Only the presence of the manifest is tested; its contents are never read.
		try (InputStream in = context.getAssets().open("game_manifest.txt")) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
