package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.cyvelin.max.fragment.ErrorDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class CancelScreenTest extends AppHarness {

	static final String MAC = PreScreenActivity.getUniquePsuedoID();

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void request(CancelScreenActivity activity, String email) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		activity.findViewById(R.id.agreebutton).performClick();
	}

	@Test
	public void cancelsTheRegistrationThenTheAppEnds() throws Exception {
		// what PreScreenActivity saved, and the device signed up
		RuntimeEnvironment.getApplication().getSharedPreferences(CancelScreenActivity.PREFS_NAME16, 0).edit().putString("MacAddress", MAC).commit();
		String device = "DeviceID=" + DEVICE_ID + "&MacAddress=" + MAC;
		backend("deviceId.php", device + "&Email=me@mail.test");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), CancelScreenActivity.class.getName());
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).size());
		CancelScreenActivity activity = Robolectric.buildActivity(CancelScreenActivity.class, launcher).setup().get();

		request(activity, " ");
		await(() -> "Please enter your e-mail address!".equals(dialogMessage()));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("error") instanceof ErrorDialogFragment);
		request(activity, "me@mail");
		await(() -> "The Email address that you entered is invalid".equals(dialogMessage()));
		request(activity, "other@mail.test");
		await(() -> "Please enter your registered e-mail".equals(dialogMessage()));
		await(() -> "Unknown e-mail".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("me@mail.test", backend("selectEmail.php", device));

		final int[] exit = {-1};
		SecurityManager previous = System.getSecurityManager();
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
			request(activity, "me@mail.test");
			await(() -> exit[0] == 0);
		} finally {
			System.setSecurityManager(previous);
		}
		assertTrue(activity.isFinishing());
		assertEquals("", backend("selectEmail.php", device));
	}
}
