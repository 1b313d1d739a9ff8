package com.cyvelin.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.cyvelin.max.fragment.FreeRequestFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FreeRequestTest extends AppHarness {

	/** Clicks tile 8 (action 9 in the stand-in's list) once the dashboard has its actions. */
	static FreeRequestFragment open(DashboardActivity dashboard) throws Exception {
		FragmentManager fm = dashboard.getSupportFragmentManager();
		await(() -> {
			if (fm.findFragmentByTag("dialog") != null) return true;
			dashboard.findViewById(R.id.imageview24).performClick();
			return false;
		});
		return (FreeRequestFragment) fm.findFragmentByTag("dialog");
	}

	static void ask(FreeRequestFragment trial, String email) {
		trial.mEdtEmail.setText(email);
		trial.mBtnRequest.performClick();
	}

	@Test
	public void requestsAFreeTrialFromTheDashboard() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(DashboardActivity.PREFS_NAME18, 0).edit().putInt("Player", 1).commit();
		signedUp("me@mail.test", 0);
		String device = "DeviceID=" + DEVICE_ID + "&MacAddress=" + MAC;
		DashboardActivity dashboard = start(DashboardActivity.class);

		FreeRequestFragment trial = open(dashboard);
		ask(trial, "me@mail");
		awaitToast("Please enter your valid email");
		ask(trial, "trial@mail.test");
		awaitDialog("Request sent - please wait up to 24 hours");
		// then update.php records the e-mail for the device
		await(() -> "trial@mail.test".equals(backend("selectEmail.php", device)));
		assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("dialog"));

		trial = open(dashboard);
		assertEquals("trial@mail.test", trial.mEdtEmail.getText().toString());
		trial.mBtnRequest.performClick();
		awaitToast("A free trial was already requested for this device");
	}
}
