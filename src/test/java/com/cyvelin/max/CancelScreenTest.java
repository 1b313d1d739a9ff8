/*
 * Checks that CancelScreenActivity is a launcher entry, rejects blank, malformed and unregistered
 * e-mails, and, with the registered one, removes the registration and exits.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyvelin.max.fragment.ErrorDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

public class CancelScreenTest extends AppHarness {

	@Test
	public void cancelsTheRegistrationThenTheAppEnds() throws Exception {
		signedUp("me@mail.test", 0);
		String device = "DeviceID=" + DEVICE_ID + "&MacAddress=" + MAC;

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), CancelScreenActivity.class.getName());
		// Exactly one launcher activity of that class exists.
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).size());
		CancelScreenActivity activity = Robolectric.buildActivity(CancelScreenActivity.class, launcher).setup().get();

		SignUpTest.enter(activity, R.id.email, " ", R.id.agreebutton);
		awaitDialog("Please enter your e-mail address!");
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("error") instanceof ErrorDialogFragment);
		SignUpTest.enter(activity, R.id.email, "me@mail", R.id.agreebutton);
		awaitDialog("The Email address that you entered is invalid");
		SignUpTest.enter(activity, R.id.email, "other@mail.test", R.id.agreebutton);
		awaitDialog("Please enter your registered e-mail");
		awaitToast("Unknown e-mail");
		// The wrong e-mail left the registration in place.
		assertEquals("me@mail.test", backend("selectEmail.php", device));

		final int[] exit = {-1};
		SecurityManager previous = System.getSecurityManager();
		// Catches System.exit: the status is recorded and a throw stops the JVM from ending. Every
		// permission check passes, so the manager can be swapped back in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			SignUpTest.enter(activity, R.id.email, "me@mail.test", R.id.agreebutton);
			await(() -> exit[0] == 0);
		} finally {
			System.setSecurityManager(previous);
		}
		assertTrue(activity.isFinishing());
		// An empty reply means the backend no longer holds an e-mail for this device.
		assertEquals("", backend("selectEmail.php", device));
	}
}
