/*
 * Checks when VideoActivity plays its intro before moving on to PreScreenActivity. launch() starts
 * it as the launcher would, and video() reads the VideoView's shadow. The end of the video is
 * simulated by calling its completion listener. The last-seen time is kept in the VIDEO_PREF
 * preferences, and videoSeenHoursAgo writes it directly.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IntroVideoTest extends AppHarness {

	static VideoActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), VideoActivity.class.getName());
		// setup() runs create, start and resume, so the playback state is settled when it returns.
		return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	static ShadowVideoView video(VideoActivity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.intro_videoView));
	}

	@Test
	public void introPlaysOnceADayThenPreScreen() throws Exception {
		VideoActivity first = launch();
		assertEquals(ShadowVideoView.START, video(first).getCurrentVideoState());
		assertFalse(first.isFinishing());
		// The listener gets a null MediaPlayer; the test only needs the completion to finish the
		// activity.
		video(first).getOnCompletionListener().onCompletion(null);
		assertTrue(first.isFinishing());
		assertEquals(".PreScreenActivity", screen(awaitStarted(first)));

		// Launched right after a play, the activity finishes at once and goes straight to the
		// pre-screen.
		VideoActivity again = launch();
		assertTrue(again.isFinishing());
		assertEquals(".PreScreenActivity", screen(awaitStarted(again)));
	}

	static void videoSeenHoursAgo(int hours) {
		// Writes the time in yyyy-MM-dd HH:mm:ss format. The 1000L makes the product a long: 25
		// hours is 25 * 3600 = 90000 seconds, which is 90,000,000 ms.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600 * 1000L));
		RuntimeEnvironment.getApplication().getSharedPreferences(VideoActivity.VIDEO_PREF, 0).edit()
				.putString(VideoActivity.VIDEO_PREF, date).commit();
	}

	@Test
	public void introPlaysAgainAfter24Hours() {
		// 25 hours ago is past the 24-hour limit, so the intro plays.
		videoSeenHoursAgo(25);
		VideoActivity activity = launch();
		assertFalse(activity.isFinishing());
		assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
	}

	@Test
	public void asHomeAppIntroPlaysOnceABoot() {
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ComponentName me = new ComponentName(RuntimeEnvironment.getApplication(), VideoActivity.class);
		// Registers VideoActivity as the preferred home activity.
		RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {me}, me);

		// An old date on its own would allow a play. After the completed play, the same old date
		// no longer does.
		videoSeenHoursAgo(25);
		VideoActivity boot = launch();
		assertEquals(ShadowVideoView.START, video(boot).getCurrentVideoState());
		video(boot).getOnCompletionListener().onCompletion(null);
		// the home app goes by the boot, not the date
		videoSeenHoursAgo(25);
		assertTrue(launch().isFinishing());
	}
}
