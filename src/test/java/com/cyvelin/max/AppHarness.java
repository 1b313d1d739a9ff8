package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import backend.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * What the tests share: a fresh device against a fresh stand-in backend, starting activities
 * as Android does, and waiting for the app's background work.
 */
@RunWith(StubBackendRunner.class)
public abstract class AppHarness {

	static final String DEVICE_ID = "device-1";
	static final String API = "http://backend.example/DeviceID/DeviceIDmaxV4/";
	static final String MAC = PreScreenActivity.getUniquePsuedoID();

	@Before
	public void freshDevice() {
		StubServer.reset();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		VideoActivity.IsDeviceStarted = false;
		EmailScreenActivity.mCurrentState = EmailScreenActivity.EMAIL_INPUT_STATE;
		PreScreenActivity.staticPref = null;
	}

	static <T extends Activity> T start(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass)).setup().get();
	}

	/** Waits until from has started another activity, and starts it as Android would. */
	static Activity follow(Activity from) throws Exception {
		return open(awaitStarted(from));
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Waits until from has started another activity; that intent, taken off the list of started ones. */
	static Intent awaitStarted(final Activity from) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The started activity's name, such as ".EmailScreenActivity". */
	static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}

	/** Runs the main looper until condition holds, while the app's background tasks run. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits until the app's queued background tasks have run and handed their results to the main looper. */
	static void awaitTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		await(last::isDone);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a showing alert whose title or message holds text. */
	static AlertDialog awaitDialog(String text) throws Exception {
		await(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			return a != null && a.isShowing() && (shadowOf(a).getTitle() + " " + shadowOf(a).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Installs pkg on the device, with a launcher activity when launcher. */
	static void install(String pkg, boolean launcher, int category) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.category = category;
		shadowOf(pm).installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addActivityIfNotPresent(main);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	/** This device, as PreScreenActivity saved it, registered with the stand-in and activated with the pin it "sent". */
	static void signedUp(String email, int paid) throws Exception {
		for (String prefs : new String[] {"MyPrefsFile13", "MyPrefsFile16"}) {
			RuntimeEnvironment.getApplication().getSharedPreferences(prefs, 0).edit().putString("MacAddress", MAC).commit();
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String device = "DeviceID=" + DEVICE_ID + "&MacAddress=" + MAC;
		backend("deviceId.php", device + "&RegDate=" + now + "&EndTrial=" + now + "&Email=" + email + "&Paid=" + paid);
		assertEquals("success", backend("checkPinCode.php", device + "&PinCode=" + StubServer.pinFor(email)));
	}

	/** A request to the stand-in backend, as the app's servers would get it; its answer. */
	static String backend(String page, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(API + page).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		Scanner in = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}
}
