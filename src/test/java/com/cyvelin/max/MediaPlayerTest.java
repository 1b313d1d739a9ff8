/*
 * Covers the media player tile. A missing player is downloaded and handed to the installer, an
 * installed one opens the builds dialog, and a newer server version leads through uninstall,
 * download and install. installPlayer fakes the result of an install, including the versionCode
 * that is compared with the number read from MEDIA_PLAYER_VERSION_URL. Each step waits for a
 * dialog by its message and presses its positive button. Started intents are read one by one from
 * the activity shadow.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import backend.StubServer;

import com.cyvelin.max.fragment.BuildsFragment;
import com.cyvelin.max.utils.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MediaPlayerTest extends AppHarness {

	static final String PLAYER = Constant.MEDIA_PLAYER_PACKAGE;

	/** The media player installed with that versionCode and a launcher entry. */
	static void installPlayer(int versionCode) {
		install(PLAYER, true, -1);
		// versionCode is set on the package manager's own record, so later lookups of PLAYER see
		// it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PLAYER).versionCode = versionCode;
	}

	/** The dashboard with its content lists loaded, tile 4 (the media player) clicked. */
	static DashboardActivity mediaPlayerTile() throws Exception {
		DashboardActivity d = start(DashboardActivity.class);
		// Waits for tile 4's title, because the content lists must be loaded before the click
		// means anything. contentEquals compares against the CharSequence whether or not it has
		// spans.
		await(() -> "Media Player".contentEquals(((TextView) d.findViewById(R.id.title_textview13)).getText()));
		d.findViewById(R.id.imageview13).performClick();
		return d;
	}

	static void awaitBuilds(DashboardActivity d) throws Exception {
		await(() -> d.getSupportFragmentManager().findFragmentByTag("dialog") instanceof BuildsFragment);
	}

	@Test
	public void missingPlayerIsDownloadedAndInstalledThenBuilds() throws Exception {
		DashboardActivity d = mediaPlayerTile();
		press(awaitDialog("We need to download our media player"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog next = awaitDialog("Please press Next to continue");
		Intent installer = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mediaplayer.apk");
		// The APK is saved as mediaplayer.apk in the public Downloads folder and must hold some
		// data.
		assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
		assertTrue(apk.length() > 0);
		// Installing before Next plays the part of the user completing the system installer.
		installPlayer(1);
		press(next, AlertDialog.BUTTON_POSITIVE);
		awaitBuilds(d);
	}

	@Test
	public void currentPlayerGoesToBuildsNewerOneIsUpdated() throws Exception {
		installPlayer(1);
		// a version file that holds no number counts as no newer version
		StubServer.override(Constant.MEDIA_PLAYER_VERSION_URL, "<html>Not Found</html>".getBytes());
		DashboardActivity d = mediaPlayerTile();
		awaitBuilds(d);

		// 2 is above the installed versionCode 1, so the next click offers the update.
		StubServer.override(Constant.MEDIA_PLAYER_VERSION_URL, "2".getBytes());
		d.findViewById(R.id.imageview13).performClick();
		press(awaitDialog("There is a new update for your media player"), AlertDialog.BUTTON_POSITIVE);
		Intent uninstall = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + PLAYER, uninstall.getDataString());
		// uninstall declined: Next asks again, and nothing is downloaded
		press(awaitDialog("Please click Next to continue to update"), AlertDialog.BUTTON_POSITIVE);
		// The player is still installed, so Next asks for the uninstall again. awaitTasks lets
		// background work finish, so the null check proves no download was started.
		assertEquals(Intent.ACTION_DELETE, shadowOf(d).getNextStartedActivity().getAction());
		awaitTasks();
		assertNull(shadowOf(d).getNextStartedActivity());
		// Removing the package plays the part of the user accepting the uninstall, so Next now
		// goes on to download and install.
		shadowOf(d.getPackageManager()).deletePackage(PLAYER);
		press(awaitDialog("Please click Next to continue to update"), AlertDialog.BUTTON_POSITIVE);
		awaitDialog("Please press Next to continue");
		assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		StubServer.override("http://updates.example/freestreammax/mediaplayer.apk", null);
		DashboardActivity d = mediaPlayerTile();
		press(awaitDialog("We need to download our media player"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog failed = awaitDialog("Failed to download. Press try again.");
		assertEquals(null, shadowOf(d).getNextStartedActivity());
		assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// reset restores the default bodies, so the retry succeeds.
		StubServer.reset();
		press(failed, AlertDialog.BUTTON_POSITIVE);
		awaitDialog("Please press Next to continue");
		assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());
	}
}
