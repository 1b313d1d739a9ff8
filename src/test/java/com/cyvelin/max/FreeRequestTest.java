/*
 * Checks the free-trial request dialog opened from dashboard tile 8. An invalid e-mail is refused,
 * a valid one is sent and then stored for this device, and a second request is refused. The fields
 * mEdtEmail and mBtnRequest are filled and clicked directly, as a user would.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.cyvelin.max.fragment.FreeRequestFragment;

import org.junit.Test;

public class FreeRequestTest extends AppHarness {

	/** Clicks tile 8 (action 9 in the stand-in's list). */
	static FreeRequestFragment open(DashboardActivity dashboard) {
		DashboardTest.click(dashboard, 8);
		return (FreeRequestFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	static void ask(FreeRequestFragment trial, String email) {
		trial.mEdtEmail.setText(email);
		trial.mBtnRequest.performClick();
	}

	@Test
	public void requestsAFreeTrialFromTheDashboard() throws Exception {
		// The device is signed up as unpaid (0) before the dashboard opens.
		signedUp("me@mail.test", 0);
		// Query parameters that identify this device to selectEmail.php.
		String device = "DeviceID=" + DEVICE_ID + "&MacAddress=" + MAC;
		DashboardActivity dashboard = DashboardTest.dashboard();

		FreeRequestFragment trial = open(dashboard);
		ask(trial, "me@mail");
		awaitToast("Please enter your valid email");
		ask(trial, "trial@mail.test");
		awaitDialog("Request sent - please wait up to 24 hours");
		// then update.php records the e-mail for the device
		await(() -> "trial@mail.test".equals(backend("selectEmail.php", device)));
		// A successful request closes the dialog.
		assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("dialog"));

		trial = open(dashboard);
		// Reopening the dialog fills in the e-mail that was sent before.
		assertEquals("trial@mail.test", trial.mEdtEmail.getText().toString());
		trial.mBtnRequest.performClick();
		awaitToast("A free trial was already requested for this device");
	}
}
