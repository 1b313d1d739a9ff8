/*
 * Tests the checks PreScreenActivity makes before it moves on: connectivity, the app version at
 * VERSION_URL, a self-update whose download must carry the installed app's signature, and the
 * account's access. Each case sets the shadowed network, the package manager or StubServer bodies
 * before start(). It then reads the dialog, the status text or the next started activity. signedUp
 * seeds an account, and its second argument, 1 or 0, leads to the thanks screen or the payment
 * screen.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import backend.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PreScreenTest extends AppHarness {

	static final String VERSION_URL = "http://updates.example/freestreammax/VersionCode.txt";

	@Test
	public void offlineAsksForTheInternetUntilConnected() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Both the active network and Wi-Fi are off, so the screen sees the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Wi-Fi is turned on but no connection comes: the screen must not wait for one (this connects late if it does)
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(10000);
				shadowOf(cm).setActiveNetworkInfo(network);
			} catch (InterruptedException e) {
			}
		});
		late.start();
		PreScreenActivity pre = start(PreScreenActivity.class);
		// start has returned, so the late thread is interrupted; its empty catch just lets it end.
		late.interrupt();
		// The screen switches Wi-Fi on itself.
		assertTrue(wifi.isWifiEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please connect to the internet to continue", shadowOf(dialog).getMessage().toString());

		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens system settings, and a new dialog replaces the first one.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(pre).getNextStartedActivity().getAction());
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(next != dialog && next.isShowing());

		// With the network back, the second dialog's positive button lets the screen go on to
		// e-mail sign-up.
		shadowOf(cm).setActiveNetworkInfo(network);
		next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(".EmailScreenActivity", screen(awaitStarted(pre)));
	}

	@Test
	public void unreadableVersionFileOffersARetry() throws Exception {
		StubServer.override(VERSION_URL, null);
		PreScreenActivity pre = start(PreScreenActivity.class);
		final TextView status = (TextView) pre.findViewById(R.id.tvStatus);
		Button retry = (Button) pre.findViewById(R.id.bRetry);
		// A null body counts as an unreadable version file: the status text and a visible Retry
		// Check button appear.
		await(() -> "Failed to check version".equals(status.getText().toString()));
		assertEquals("Retry Check", retry.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());

		// An HTML page is not a number, so it fails in the same way.
		StubServer.override(VERSION_URL, "<html>Not Found</html>".getBytes());
		retry.performClick();
		await(() -> "Failed to check version".equals(status.getText().toString()));

		// Version 1 is read without any update being fetched, so the screen moves on.
		StubServer.override(VERSION_URL, "1".getBytes());
		retry.performClick();
		assertEquals(".EmailScreenActivity", screen(awaitStarted(pre)));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledOnlyWithOurSignature() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed app and the archive get the same signature, so the update passes the
		// signature check.
		Signature ours = new Signature("0123456789abcdef");
		shadowOf(pm).getInternalMutablePackageInfo("com.cyvelin.max").signatures = new Signature[] {ours};
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "updater.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.cyvelin.max";
		archive.signatures = new Signature[] {ours};
		// what the device's package parser reads from the downloaded file
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// Version 2 triggers the update.
		StubServer.override(VERSION_URL, "2".getBytes());

		Intent installer = awaitStarted(start(PreScreenActivity.class));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The saved APK must hold exactly the bytes of the file in the stubs folder.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/updates.example/freestreammax/max.apk")), Files.readAllBytes(apk.toPath()));

		// With a different signature the download is refused, the file is deleted and no installer
		// is started. peekNextStartedActivity leaves the queue untouched.
		archive.signatures = new Signature[] {new Signature("fedcba9876543210")};
		PreScreenActivity pre = start(PreScreenActivity.class);
		final TextView status = (TextView) pre.findViewById(R.id.tvStatus);
		await(() -> "Failed to download. Please retry.".equals(status.getText().toString()));
		assertEquals("Retry", ((Button) pre.findViewById(R.id.bRetry)).getText().toString());
		assertFalse(apk.exists());
		assertEquals(null, shadowOf(pre).peekNextStartedActivity());
	}

	@Test
	public void accessDecidesTheNextScreen() throws Exception {
		// A paid account goes to the thanks screen.
		signedUp("paid@example.com", 1);
		assertEquals(".ThanksScreenActivity", screen(awaitStarted(start(PreScreenActivity.class))));

		// An unpaid account goes to payment, and the addons folder under the org.xbmc.kodi .kodi
		// data is removed. The "old" folder is created first so that the removal can be seen.
		File addons = new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/.kodi/addons/old");
		assertTrue(addons.mkdirs());
		signedUp("unpaid@example.com", 0);
		assertEquals(".PaymentStripeActivity", screen(awaitStarted(start(PreScreenActivity.class))));
		await(() -> !addons.getParentFile().exists());

		// After reset the seeded account is gone, so the screen falls back to e-mail sign-up.
		StubServer.reset();
		assertEquals(".EmailScreenActivity", screen(awaitStarted(start(PreScreenActivity.class))));
	}
}
