/*
 * Exercises DashboardActivity under Robolectric: the tile titles and images, the clock and date,
 * the bottom app row, and what each tile or row item starts. dashboard() prepares a preference and
 * a static field, starts the activity and waits for its background tasks. The helpers click, key,
 * mark, installed and assertLaunched are also used by other tests in the package.
 * StubServer.override replaces the body of a content URL, or with null makes it fail, and that
 * drives the failure cases. Started intents are taken one at a time from the activity shadow, so
 * each check consumes the intent it looks at.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.StubServer;

import com.cyvelin.max.utils.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class DashboardTest extends AppHarness {

	/**
	 * Tile views in click order: click(a, n) uses TILES[n - 1]. The titles test shows them as Apps
	 * Store, Premium IPTV, My Apps, Media Player, Settings, Games, Web and Free Trial.
	 */
	static final int[] TILES = {R.id.imageview1, R.id.imageview11, R.id.imageview12, R.id.imageview13,
			R.id.imageview21, R.id.imageview22, R.id.imageview23, R.id.imageview24};
	/**
	 * Title views, in the same order as TILES.
	 */
	static final int[] TITLES = {R.id.title_textview1, R.id.title_textview11, R.id.title_textview12, R.id.title_textview13,
			R.id.title_textview21, R.id.title_textview22, R.id.title_textview23, R.id.title_textview24};

	/** The dashboard with the player already chosen, once all its lists are read (its tasks run one after another). */
	static DashboardActivity dashboard() throws Exception {
		// Player = 1 is the stored player choice. PlayerOptionTest shows the dialog that appears
		// when no choice is stored.
		RuntimeEnvironment.getApplication().getSharedPreferences(DashboardActivity.PREFS_NAME18, 0).edit().putInt("Player", 1).commit();
		// setInt is given no instance, so mSelectedBottomAppId must be static. It keeps its value
		// across tests in the same process, so it is zeroed before each start.
		Field mark = DashboardActivity.class.getDeclaredField("mSelectedBottomAppId");
		mark.setAccessible(true);
		mark.setInt(null, 0);
		DashboardActivity a = start(DashboardActivity.class);
		awaitTasks();
		return a;
	}

	static void click(DashboardActivity a, int tile) {
		shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click a frame
		a.findViewById(TILES[tile - 1]).performClick();
		// The second idle lets the click's posted work, such as showing a dialog fragment, finish
		// before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(DashboardActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Idles after the pair so the activity's response to the key is complete before the caller
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bottom-row item marked (1-based), 0 for none. */
	static int mark(HorizontalListView row) {
		// Each item's container background must be a ColorDrawable, or the cast fails.
		int marked = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			ColorDrawable bg = (ColorDrawable) row.getChildAt(i).findViewById(R.id.container_linearlayout).getBackground();
			// An item counts as marked only when its background is exactly this color. The assert
			// fails if a second item has that color too. With three items and only the second one
			// marked, the result is 2.
			if (bg.getColor() == 0xFFF1E8FF) {
				assertEquals(0, marked);
				marked = i + 1;
			}
		}
		return marked;
	}

	/** The installer intent the dashboard started, for the APK named file in Downloads; its bytes. */
	static String installed(DashboardActivity a, String file) throws Exception {
		// Waits for the next started intent and checks that it views an Android package archive
		// whose file name is the given one.
		Intent intent = awaitStarted(a);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(file, intent.getData().getLastPathSegment());
		// Returns the downloaded file's bytes as UTF-8 text, so tests can compare them with the
		// body they gave StubServer, for example "tile one".
		return new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath()), "UTF-8");
	}

	static void assertLaunched(DashboardActivity a, String pkg) {
		// Takes the next started intent off the queue, so two calls in a row check two separate
		// launches.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull(intent);
		// The component expected is the package plus ".Main", for example
		// com.example.app/com.example.app.Main.
		assertEquals(new ComponentName(pkg, pkg + ".Main"), intent.getComponent());
	}

	@Test
	public void dashboardShowsTheListsClockAndBottomRow() throws Exception {
		DashboardActivity a = dashboard();
		String[] titles = {"Apps Store", "Premium IPTV", "My Apps", "Media Player", "Settings", "Games", "Web", "Free Trial"};
		for (int i = 0; i < 8; i++) {
			assertEquals(titles[i], ((TextView) a.findViewById(TITLES[i])).getText().toString());
		}
		// Images load in the background, so the check polls until every tile and the background
		// image have a drawable.
		await(() -> {
			for (int id : TILES) if (((ImageView) a.findViewById(id)).getDrawable() == null) return false;
			return ((ImageView) a.findViewById(R.id.bg_imageview)).getDrawable() != null;
		});
		HorizontalListView row = (HorizontalListView) a.findViewById(R.id.horizontal_listview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_listview_container).getVisibility());
		// The default content gives the bottom row three items.
		assertEquals(3, row.getChildCount());
		// The clock text is filled in asynchronously and must read like 07:45 PM. The date must be
		// a weekday, a month name and a day number.
		await(() -> ((TextView) a.findViewById(R.id.time_textview)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
		assertTrue(((TextView) a.findViewById(R.id.date_textview)).getText().toString().matches("\\w+day, \\w+ \\d+"));

		// from a tile of the lower row, down enters the bottom row, left and right move within it
		assertTrue(a.findViewById(R.id.imageview21).requestFocus());
		assertEquals(0, mark(row));
		// Marks after each key: down enters the row at item 1, right moves to 2 and then 3 and
		// stops at 3, and left returns to 2.
		int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT};
		int[] marks = {1, 2, 3, 3, 2};
		for (int i = 0; i < keys.length; i++) {
			key(a, keys[i]);
			assertEquals(marks[i], mark(row));
		}
		// Up leaves the row and clears the mark. Back on the dashboard does not finish it.
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, mark(row));
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.isFinishing());
	}

	@Test
	public void missingListsAreToldAndLeaveTheirPartEmpty() throws Exception {
		StubServer.override("http://content.example/dashboard/title.txt", null);
		StubServer.override("http://content.example/dashboard/apps/package.txt", null);
		DashboardActivity a = dashboard();
		// Failing the title list and the bottom-app list gives exactly two toasts, one for each
		// list.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("title failed"));
		assertTrue(ShadowToast.showedToast("failed"));
		assertEquals("", ((TextView) a.findViewById(R.id.title_textview1)).getText().toString());
		// The bottom row gets no children when its list fails.
		assertEquals(0, ((HorizontalListView) a.findViewById(R.id.horizontal_listview)).getChildCount());
		// the app tile, without its title to name the download, does nothing
		click(a, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		// the empty bottom row, entered from the lower row, has nothing to open
		assertTrue(a.findViewById(R.id.imageview22).requestFocus());
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_ENTER);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void appTileInstallsOrLaunchesItsApp() throws Exception {
		// Tile 1's APK body is replaced so the downloaded file can be recognised. The saved file
		// is named after the tile title, "Apps Store.apk".
		StubServer.override("http://content.example/apks/tile1.apk", "tile one".getBytes("UTF-8"));
		DashboardActivity a = dashboard();
		click(a, 1);
		assertEquals("tile one", installed(a, "Apps Store.apk"));

		// Once com.example.tileapp is installed the tile no longer downloads. Without a launcher
		// entry the click starts nothing, and with one it launches the app.
		install("com.example.tileapp", false, -1);
		click(a, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		install("com.example.tileapp", true, -1);
		click(a, 1);
		assertLaunched(a, "com.example.tileapp");
	}

	/** The clock threads running now. */
	static int clocks() {
		// Counts frames whose class name ends in $CountDownRunner across every live thread. It
		// counts frames, not threads, so a thread with two such frames counts twice.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) if (frame.getClassName().endsWith("$CountDownRunner")) n++;
		}
		return n;
	}

	@Test
	public void clockStopsWithTheDashboard() throws Exception {
		// Uses a controller instead of dashboard() so the test can pause, stop and destroy the
		// activity itself.
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
		// The count is taken after setup, so it includes this dashboard's clock and any clock
		// still running from other tests.
		int running = clocks();
		c.pause().stop().destroy();
		// The thread ends some time after destroy, so the count is polled until it has dropped by
		// exactly one.
		await(() -> clocks() == running - 1);
	}

	@Test
	public void appTileDownloadFailureIsTold() throws Exception {
		// A null body makes the tile-1 download fail. The test expects a toast and no installer
		// intent.
		StubServer.override("http://content.example/apks/tile1.apk", null);
		DashboardActivity a = dashboard();
		click(a, 1);
		awaitToast("Download failed");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void settingsTileOpensSettings() throws Exception {
		DashboardActivity a = dashboard();
		click(a, 5);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void webTileOpensItsPageWithHttpAdded() throws Exception {
		DashboardActivity a = dashboard();
		click(a, 7);
		WebActivity web = (WebActivity) follow(a);
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://content.example/web/page.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void bottomRowTapAndEnterInstallOrLaunchTheirApp() throws Exception {
		StubServer.override("http://content.example/apks/bottom2.apk", "bottom two".getBytes("UTF-8"));
		// Item 3's package is installed with a launcher entry, so a tap launches it. Item 2's
		// package is absent, so Enter on it downloads bottom2.apk.
		install("com.example.bottom3", true, -1);
		DashboardActivity a = dashboard();
		HorizontalListView row = (HorizontalListView) a.findViewById(R.id.horizontal_listview);
		View item = row.getChildAt(2);
		int[] at = new int[2];
		item.getLocationInWindow(at);
		// The touch point is the centre of the third child in window coordinates, which is what
		// the activity's touch dispatch uses.
		float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down at 0 ms and an up at 50 ms at the same point make a tap.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		assertLaunched(a, "com.example.bottom3");

		a.findViewById(R.id.imageview22).requestFocus();
		// From imageview22, down enters the row at item 1 and right moves to item 2 before Enter.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(a, KeyEvent.KEYCODE_ENTER);
		// The download for item 2 is saved as app.apk, not under the item's own name.
		assertEquals("bottom two", installed(a, "app.apk"));
	}
}
