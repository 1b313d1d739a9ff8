/*
 * Walks the sign-up flow a new device takes from PreScreenActivity: e-mail entry, activation pin,
 * card payment and the thanks screen. enter fills a field and clicks a button. error waits for the
 * "error" dialog fragment, returns its message and dismisses it, so each failure is checked in
 * turn. StubServer supplies the pin for an address and decides whether card charges pass, which
 * lets one test see both a declined and an accepted payment.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubServer;

import org.junit.Test;

public class SignUpTest extends AppHarness {

	/** Types text into the view and clicks the button, as the user does. */
	static void enter(Activity activity, int field, String text, int button) {
		((EditText) activity.findViewById(field)).setText(text);
		activity.findViewById(button).performClick();
	}

	/** The message of the error dialog the activity shows. */
	static String error(FragmentActivity activity) throws Exception {
		// Polls because the error dialog is added by a fragment transaction after the click.
		await(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
		String message = shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
		// Dismissing removes the "error" fragment, so the next call waits for a new dialog instead
		// of reading this one again.
		dialog.dismiss();
		return message;
	}

	/** The e-mail screen, reached as a new device reaches it. */
	static EmailScreenActivity emailScreen() throws Exception {
		// A fresh device has no account, so the pre-screen leads to the e-mail screen.
		return (EmailScreenActivity) follow(start(PreScreenActivity.class));
	}

	@Test
	public void emailSignUpAsksForThePin() throws Exception {
		EmailScreenActivity screen = emailScreen();
		// A single space counts as no e-mail, and an address whose domain has no dot is invalid.
		enter(screen, R.id.email, " ", R.id.agreebutton);
		assertEquals("Please enter your e-mail address!", error(screen));
		enter(screen, R.id.email, "someone@example", R.id.agreebutton);
		assertEquals("The Email address that you entered is invalid", error(screen));

		enter(screen, R.id.email, "someone@example.com", R.id.agreebutton);
		awaitToast("Your activation pin was sent to someone@example.com");
		TextView label = (TextView) screen.findViewById(R.id.emailtext);
		// startsWith is used because more text follows the sentence.
		assertTrue(label.getText().toString().startsWith("We just sent your Activation Pin to someone@example.com."));
	}

	@Test
	public void pinActivatesTheDeviceForThePayment() throws Exception {
		EmailScreenActivity screen = emailScreen();
		enter(screen, R.id.email, "someone@example.com", R.id.agreebutton);
		awaitToast("Your activation pin was sent to someone@example.com");

		// After the pin is sent, the same field takes the pin: empty asks for it, and 0 is wrong.
		enter(screen, R.id.email, "", R.id.agreebutton);
		assertEquals("Please enter your pin code!", error(screen));
		enter(screen, R.id.email, "0", R.id.agreebutton);
		awaitToast("Wrong pin, please check your e-mail and try again");

		// anotheremailbutton goes back to entering an address, with a different prompt.
		screen.findViewById(R.id.anotheremailbutton).performClick();
		assertEquals("Please enter the code from the bottom of the box", ((TextView) screen.findViewById(R.id.emailtext)).getText().toString());
		enter(screen, R.id.email, "other@example.com", R.id.agreebutton);
		awaitToast("Your activation pin was sent to other@example.com");
		// pinFor gives the pin issued for that address.
		enter(screen, R.id.email, StubServer.pinFor("other@example.com"), R.id.agreebutton);
		assertEquals(".PaymentStripeActivity", screen(awaitStarted(screen)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accessFeeIsChargedByCard() throws Exception {
		signedUp("someone@example.com", 0);
		PaymentStripeActivity payment = (PaymentStripeActivity) follow(start(PreScreenActivity.class));
		enter(payment, R.id.card_number, "4242424242424242", R.id.pay_button);
		// A card number alone fails the check that all fields are filled.
		assertEquals("Please fill in all card details", error(payment));

		((EditText) payment.findViewById(R.id.card_exp_month)).setText("12");
		((EditText) payment.findViewById(R.id.card_exp_year)).setText("2030");
		enter(payment, R.id.card_cvc, "123", R.id.pay_button);
		awaitToast("Payment declined");

		// Charges fail until setChargesPass(true), so the same button is pressed again with the
		// card already filled in.
		StubServer.setChargesPass(true);
		payment.findViewById(R.id.pay_button).performClick();
		assertEquals(".DashboardActivity", screen(awaitStarted(payment)));
		// the charge was the device's: it now has access
		assertEquals(".ThanksScreenActivity", screen(awaitStarted(start(PreScreenActivity.class))));
	}

	@Test
	public void thanksScreenOpensTheDashboard() throws Exception {
		ThanksScreenActivity thanks = start(ThanksScreenActivity.class);
		// Started directly without any sign-up, the continue button still opens the dashboard and
		// finishes the thanks screen.
		thanks.findViewById(R.id.continue_button).performClick();
		assertEquals(".DashboardActivity", screen(shadowOf(thanks).getNextStartedActivity()));
		assertTrue(thanks.isFinishing());
	}
}
