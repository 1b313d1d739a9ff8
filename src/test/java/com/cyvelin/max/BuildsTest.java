/*
 * Drives the builds dialog opened from the dashboard's media player tile. Tests cover listing with
 * "new" marks, install and extraction into the player's .kodi folder, recorded build prefs,
 * launching the player, skipping zip entries that climb out of the folder, and the failures for a
 * bad zip or a missing player. builds() must run first in each test, because it sets the shared
 * dashboard d.
 */
package com.cyvelin.max;

import static com.cyvelin.max.MediaPlayerTest.installPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.StubServer;

import com.cyvelin.max.fragment.BuildsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BuildsTest extends AppHarness {

	/** The player's data folder; the external storage is a new temp folder for each test. */
	static File data(String path) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/" + path);
	}

	/** The builds dialog, opened from the dashboard's media player tile with the player installed and current. */
	static DashboardActivity d;

	/**
	 * The player is installed at version code 1 before the tile is opened.
	 */
	static GridView builds() throws Exception {
		installPlayer(1);
		d = MediaPlayerTest.mediaPlayerTile();
		MediaPlayerTest.awaitBuilds(d);
		BuildsFragment f = (BuildsFragment) d.getSupportFragmentManager().findFragmentByTag("dialog");
		GridView grid = (GridView) f.getDialog().findViewById(R.id.gridView);
		// Waits until both builds are drawn with the second titled, so the assertions don't see a
		// half-filled grid.
		await(() -> grid.getChildCount() == 2 && "Sports Build".contentEquals(title(grid, 1)));
		return grid;
	}

	static CharSequence title(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.title_textview)).getText();
	}

	static boolean isNew(GridView grid, int position) {
		return grid.getChildAt(position).findViewById(R.id.imageview_new).getVisibility() == View.VISIBLE;
	}

	/** Picks the build at position and goes through "Install" and the disclaimer. */
	static void install(GridView grid, int position) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Install first, then accept the disclaimer; the build is only fetched after both.
		press(awaitDialog("This ‘build’ is not currently installed"), AlertDialog.BUTTON_POSITIVE);
		press(awaitDialog("General disclaimer"), AlertDialog.BUTTON_POSITIVE);
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void buildIsListedInstalledAndLaunched() throws Exception {
		// With this local update file, the first build is expected without the "new" mark and the
		// second with it.
		write(BuildsFragment.localUpdateFilePath, "3\n0\n");
		// Stale files that installing a build is expected to remove (checked below).
		write(data(".kodi/userdata/old.xml"), "old");
		write(data(".kodi/addons/packages/old.zip"), "old");
		GridView grid = builds();
		assertEquals("Family Build", title(grid, 0).toString());
		assertFalse(isNew(grid, 0));
		assertTrue(isNew(grid, 1));

		install(grid, 1);
		AlertDialog done = awaitDialog("Sports Build Build successfully installed");
		assertTrue(data(".kodi/addons/plugin.video.example/addon.xml").isFile());
		assertTrue(data(".kodi/userdata/guisettings.xml").isFile());
		assertFalse(data(".kodi/userdata/old.xml").exists());
		assertFalse(data(".kodi/addons/packages").exists());
		assertTrue(data(".kodi/media/Splash.png").isFile());
		SharedPreferences pref = d.getSharedPreferences(BuildsFragment.buildPref, 0);
		// The second build is recorded as ID "2", version "1".
		assertEquals("2", pref.getString("ID", null));
		assertEquals("1", pref.getString("Version", null));

		press(done, AlertDialog.BUTTON_POSITIVE);
		// OK on the success dialog starts the player's package.
		assertEquals(MediaPlayerTest.PLAYER, shadowOf(d).getNextStartedActivity().getComponent().getPackageName());

		// the recorded build, picked again, is up to date: launch the player
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		press(awaitDialog("No updates are required"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MediaPlayerTest.PLAYER, shadowOf(d).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void zipEntryClimbingOutOfTheFolderIsSkipped() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Extraction happens under .kodi, so "../evil.txt" would land at data("evil.txt").
		// "userdata/../../../escape.txt" would climb .kodi/userdata, then .kodi, then files, and
		// land at data("../escape.txt"); only ok.xml belongs inside.
		for (String name : new String[] {"../evil.txt", "userdata/../../../escape.txt", "userdata/ok.xml"}) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		StubServer.override("http://builds.example/builds/build1.zip", bytes.toByteArray());
		// a splash that is not an image, which BitmapFactory can't decode, as on a device
		StubServer.override("http://builds.example/builds/splash.png", "not an image".getBytes("UTF-8"));
		// Makes undecodable bytes fail to decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		install(builds(), 0);
		awaitDialog("Family Build Build successfully installed");
		// An undecodable splash is not written, yet the install still succeeds.
		assertFalse(data(".kodi/media/Splash.png").exists());
		assertTrue(data(".kodi/userdata/ok.xml").isFile());
		assertFalse(data("evil.txt").exists());
		assertFalse(data("../escape.txt").exists());
	}

	@Test
	public void badZipFailsToExtractMissingPlayerIsAskedFor() throws Exception {
		StubServer.override("http://builds.example/builds/build1.zip", "not a zip".getBytes("UTF-8"));
		GridView grid = builds();
		install(grid, 0);
		press(awaitDialog("Failed to extract"), AlertDialog.BUTTON_POSITIVE);
		// A failed extract records no build, so the ID stays at its "0" default.
		assertEquals("0", d.getSharedPreferences(BuildsFragment.buildPref, 0).getString("ID", "0"));

		shadowOf(d.getPackageManager()).deletePackage(MediaPlayerTest.PLAYER);
		// The same grid is reused with the player removed; picking a build must ask for the player
		// and start nothing.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		press(awaitDialog("Please download and install our Media Player first."), AlertDialog.BUTTON_POSITIVE);
		assertEquals(null, shadowOf(d).getNextStartedActivity());
	}
}
