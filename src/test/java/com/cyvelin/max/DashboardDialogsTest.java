/*
 * Drives the dashboard's dialog tiles through Robolectric. Tile 2 opens the Premium IPTV dialog,
 * tile 3 the installed-apps list and tile 6 the games list, and each is found in the fragment
 * manager under the tag "dialog". Helpers read the shown Dialog, the package names in its ListView
 * and which price or sign-in item is highlighted, and they send key strokes to it. Each test
 * installs packages first, builds the dashboard with DashboardTest.dashboard() and clicks a tile
 * through DashboardTest.click, which idles the main looper. It then checks what is listed and what
 * assertLaunched sees started.
 */
package com.cyvelin.max;

import static com.cyvelin.max.DashboardTest.assertLaunched;
import static com.cyvelin.max.DashboardTest.click;
import static com.cyvelin.max.DashboardTest.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelin.max.fragment.AppsDialogFragment;
import com.cyvelin.max.fragment.GamesFragment;
import com.cyvelin.max.fragment.PremiumIptvFragment;
import com.cyvelin.max.fragment.payment.PaymentDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashboardDialogsTest extends AppHarness {

	/**
	 * Casts whatever fragment holds the tag to DialogFragment, so a missing tag or a non-dialog
	 * fragment makes the test error out.
	 */
	static Dialog dialog(DashboardActivity a, String tag) {
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Reads the adapter item by item and casts each item to ApplicationInfo, so it only suits
	 * lists whose adapters hold ApplicationInfo. The order returned is the adapter's order, which
	 * gamesListsOnlyGames compares exactly.
	 */
	static List<String> listed(ListView list) {
		List<String> packages = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			packages.add(((ApplicationInfo) list.getAdapter().getItem(i)).packageName);
		}
		return packages;
	}

	static void pick(ListView list, String pkg) {
		// indexOf gives -1 for a package that isn't listed, so callers should only pick packages
		// that listed() shows.
		int i = listed(list).indexOf(pkg);
		// A real item view is built with getView so performItemClick has a view to pass on, and
		// the index serves as both the position and the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * Encodes the visible selection markers as digits: each visible marker at index i appends i +
	 * 1. Only month-1 visible gives 1 and nothing visible gives 0. Month-1 and sign-in both
	 * visible give 13, so a double highlight can never equal a single-digit expectation.
	 */
	static int selected(Dialog d) {
		int[] ids = {R.id.img_pay_month1_selected, R.id.img_pay_month12_selected, R.id.btn_login_selected};
		int item = 0;
		for (int i = 0; i < 3; i++) {
			if (d.findViewById(ids[i]).getVisibility() == View.VISIBLE) item = item * 10 + i + 1;
		}
		return item;
	}

	/**
	 * Sends a press and then a release, so the dialog sees a full key stroke whichever of the two
	 * events its handling acts on.
	 */
	static void key(Dialog d, int code) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * com.example.iptv is installed with a launcher entry, so the sign-in button at the end has an
	 * app to start.
	 */
	@Test
	public void premiumIptvPricesHighlightPaymentAndSignIn() throws Exception {
		install("com.example.iptv", true, -1);
		DashboardActivity a = dashboard();
		click(a, 2);
		assertEquals(PremiumIptvFragment.class, a.getSupportFragmentManager().findFragmentByTag("dialog").getClass());
		Dialog iptv = dialog(a, "dialog");
		assertEquals("Only: $18.00", ((TextView) iptv.findViewById(R.id.txt_month1_price)).getText().toString());
		assertEquals("Only: $150.00", ((TextView) iptv.findViewById(R.id.txt_month12_price)).getText().toString());
		assertEquals(0, selected(iptv));
		// the first key only shows the highlight on item 1; then down/right to 3 at most, left back to 1
		int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT};
		// Expected highlight after each key. Up takes 3 to 2 and then stays at 2, while left goes
		// on to 1 and stays there, so up and left don't share the same lower bound.
		int[] items = {1, 2, 3, 3, 2, 2, 1, 1};
		for (int i = 0; i < keys.length; i++) {
			key(iptv, keys[i]);
			assertEquals(items[i], selected(iptv));
		}

		// The month-1 price item opens the payment dialog through a fragment transaction, so the
		// looper is idled before "dialog_payment" is looked up.
		iptv.findViewById(R.id.re_lay_pay_month1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PaymentDialogFragment payment = (PaymentDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_payment");
		Dialog pay = payment.getDialog();
		assertEquals("Only: $18.00", ((TextView) pay.findViewById(R.id.txt_payment_value)).getText().toString());
		// Period 1 matches the month-1 item that was clicked, and the amount shown is the same
		// $18.00 as in the IPTV dialog.
		assertEquals(1, payment.getPeriod());
		int[] fields = {R.id.card_number, R.id.card_exp_month, R.id.card_exp_year, R.id.card_cvc};
		String[] card = {"4242424242424242", "12", "2030", "123"};
		for (int i = 0; i < 4; i++) {
			((EditText) pay.findViewById(fields[i])).setText(card[i]);
		}
		// The charge is declined because StubServer only passes charges after
		// setChargesPass(true), as SignUpTest shows. Cancel then closes the payment dialog before
		// sign-in is pressed on the IPTV dialog.
		pay.findViewById(R.id.pay_button).performClick();
		awaitToast("Payment declined");
		pay.findViewById(R.id.cancel_button).performClick();

		// Sign-in dismisses the IPTV dialog and starts com.example.iptv.
		iptv.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(iptv.isShowing());
		assertLaunched(a, "com.example.iptv");
	}

	/**
	 * One package has a launcher entry and one doesn't, so the test can tell a launch from a pick
	 * that starts nothing.
	 */
	@Test
	public void myAppsListsInstalledAppsAndLaunchesThePickedOne() throws Exception {
		install("com.example.app", true, -1);
		install("com.example.service", false, -1);
		SpannableString label = new SpannableString("Styled Service");
		// Bolds the first six characters, "Styled", so the list must draw a label that is a
		// Spanned rather than a plain String.
		label.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.example.service").applicationInfo.nonLocalizedLabel = label;
		DashboardActivity a = dashboard();
		click(a, 3);
		assertEquals(AppsDialogFragment.class, a.getSupportFragmentManager().findFragmentByTag("dialog").getClass());
		ListView list = (ListView) dialog(a, "dialog").findViewById(R.id.listView);
		// containsAll only requires these two packages to be among the listed ones, whatever else
		// appears.
		assertTrue(listed(list).containsAll(Arrays.asList("com.example.app", "com.example.service")));
		pick(list, "com.example.app");
		assertLaunched(a, "com.example.app");
		// its styled label is drawn; without a launcher entry it isn't launched
		pick(list, "com.example.service");
		// getNextStartedActivity already consumed the earlier launch, so null here means the
		// second pick started nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void gamesListsOnlyGames() throws Exception {
		// The productivity app also has a launcher entry, so its absence from the list comes from
		// the category filter alone.
		install("com.example.game", true, ApplicationInfo.CATEGORY_GAME);
		install("com.example.app", true, ApplicationInfo.CATEGORY_PRODUCTIVITY);
		DashboardActivity a = dashboard();
		click(a, 6);
		assertEquals(GamesFragment.class, a.getSupportFragmentManager().findFragmentByTag("dialog").getClass());
		ListView list = (ListView) dialog(a, "dialog").findViewById(R.id.listView);
		// Exact list equality checks both that the game is there and that nothing else is.
		assertEquals(Arrays.asList("com.example.game"), listed(list));
		pick(list, "com.example.game");
		assertLaunched(a, "com.example.game");
	}
}
