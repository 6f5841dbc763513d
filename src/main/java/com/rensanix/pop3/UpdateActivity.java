/*
 * Finds out whether a newer release exists and, on its page, offers a browser link to it. check
 * fetches a JSON feed (the "update_url" setting, else FEED), reads tag_name and html_url, and
 * returns a Release only when newer finds the tag ahead of BuildConfig.VERSION_NAME. due and check
 * share the "update_checked" time in the "settings" preferences, so callers can limit checks to
 * one a day. onCreate runs check on a background thread and posts the outcome to the views.
 */
package com.rensanix.pop3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Checks the release feed for a newer version and offers its download page. */
public class UpdateActivity extends Activity {
	/** The feed of the latest release; the "update_url" setting replaces it. */
	private static final String FEED = "https://git.example/popww/releases/latest";
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	static final class Release {
		final String version;
		/** The release's page. */
		final String url;

		Release(String version, String url) {
			this.version = version;
			this.url = url;
		}
	}

	static String currentVersion() {
		return BuildConfig.VERSION_NAME;
	}

	private static SharedPreferences settings(Context context) {
		return context.getSharedPreferences("settings", MODE_PRIVATE);
	}

	/** True when no check ran in the last 24 hours. */
	static boolean due(Context context) {
		SharedPreferences prefs = settings(context);
		// A check exactly 24 hours old is due; one 23 hours old is not.
		return !prefs.contains("update_checked")
				|| System.currentTimeMillis() - prefs.getLong("update_checked", 0) >= DAY;
	}

	/** Reads the feed; answers the release if it is newer than this one, else null. */
	static Release check(Context context) throws IOException {
		SharedPreferences prefs = settings(context);
		// The time is stored before the request, so a failed check also counts, and the next one
		// is not due for a day.
		prefs.edit().putLong("update_checked", System.currentTimeMillis()).apply();
		HttpURLConnection c = (HttpURLConnection)
				new URL(prefs.getString("update_url", FEED)).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		try {
			// Any answer but 200, such as a feed with no release, counts as a failed check.
			if (c.getResponseCode() != 200) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			StringBuilder body = new StringBuilder();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					c.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; ) body.append(l).append('\n');
			}
			JSONObject release = new JSONObject(body.toString());
			// A leading v is dropped, so tag v0.1.10 compares as 0.1.10.
			String version = release.getString("tag_name").replaceFirst("^v", "");
			String url = release.getString("html_url");
			return newer(version, currentVersion()) ? new Release(version, url) : null;
		} catch (JSONException | NumberFormatException e) {
			throw new IOException("bad release feed", e);
		} finally {
			c.disconnect();
		}
	}

	/** Compares number by number, so 0.1.10 is newer than 0.1.9; a missing number counts as 0. */
	static boolean newer(String version, String than) {
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Worked example: 0.1.10 against 0.1.9 ties on 0 and on 1, then 10 > 9 gives true. 1.0
			// against 1 ties all the way and gives false. A part that is not a number throws
			// NumberFormatException.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = Ui.page(this);
		Ui.heading(root, "Updates");
		Ui.text(root, "Installed: version " + currentVersion(), 15, Ui.SOFT);
		TextView status = Ui.text(root, "Checking for a newer version…", 15, Ui.SOFT);
		// The Download button exists from the start, but it stays hidden and has no listener until
		// a newer release is found.
		Ui.MenuButton download = Ui.button(root, "Download", null);
		download.setVisibility(View.GONE);
		Ui.button(root, "Back", true, v -> onBackPressed());
		new Thread(() -> {
			Release r;
			try {
				r = check(this);
			} catch (IOException e) {
				runOnUiThread(() -> status.setText(
						"The check failed. Check the connection and try again later."));
				return;
			}
			runOnUiThread(() -> {
				if (r == null) {
					status.setText("This is the latest version.");
					return;
				}
				status.setText("Version " + r.version + " is available");
				download.setOnClickListener(v -> {
					// Opening the page needs an app that handles the link; without one, a short
					// message shows instead.
					try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.url))); }
					catch (ActivityNotFoundException e) {
						Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
					}
				});
				download.setVisibility(View.VISIBLE);
			});
		}, "update-check").start();
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the menu and ends this page.
		startActivity(new Intent(this, MenuActivity.class));
		finish();
	}
}
