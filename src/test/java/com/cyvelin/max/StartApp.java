package com.cyvelin.max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start, no test: launches the app as the launcher does, against the stand-in backend,
 * lets the intro video end and prints each screen reached with its visible texts.
 * Run it with the command the README gives.
 */
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		Activity current = IntroVideoTest.launch();
		print(current);
		shadowOf((VideoView) current.findViewById(R.id.intro_videoView)).getOnCompletionListener().onCompletion(null);
		while (true) {
			settle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				break;
			}
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(current.getPackageName())) {
				System.out.println("== leaves the app: " + next);
				break;
			}
			current = open(next);
			print(current);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/** Runs the main looper until it and the app's background tasks have been idle for a second (at most 30 s). */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				shadowOf(Looper.getMainLooper()).idle();
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
	}

	static void print(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== screen: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
