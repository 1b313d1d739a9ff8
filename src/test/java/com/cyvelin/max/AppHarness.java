package com.cyvelin.max;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import backend.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh device against a fresh stand-in backend, starting activities
 * as Android does, and waiting for the app's background work.
 */
@RunWith(StubBackendRunner.class)
public abstract class AppHarness {

	static final String DEVICE_ID = "device-1";
	static final String API = "http://backend.example/DeviceID/DeviceIDmaxV4/";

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
