/*
 * Checks that the dashboard asks which player to use when no choice is stored. It also checks that
 * choosing the second player puts installed builds under .mygica instead of .kodi.
 */
package com.cyvelin.max;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;

import com.cyvelin.max.fragment.PlayerOptionDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayerOptionTest extends AppHarness {

	@Test
	public void playerIsAskedOnceAndPlayer2BuildsGoUnderMygica() throws Exception {
		// as PreScreenActivity, which comes before the dashboard, sets it
		PreScreenActivity.staticPref = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile18", 0);
		DashboardActivity first = start(DashboardActivity.class);
		// The choice dialog lives under the tag "option".
		Dialog option = ((PlayerOptionDialogFragment) first.getSupportFragmentManager().findFragmentByTag("option")).getDialog();
		assertTrue(option.isShowing());
		// radio_media2 and then btn_install choose the second player and close the dialog.
		option.findViewById(R.id.radio_media2).performClick();
		option.findViewById(R.id.btn_install).performClick();
		assertFalse(option.isShowing());

		GridView grid = BuildsTest.builds();
		// Once the choice is made it is not asked again.
		assertNull(BuildsTest.d.getSupportFragmentManager().findFragmentByTag("option"));
		BuildsTest.install(grid, 0);
		awaitDialog("Family Build Build successfully installed");
		// The build's files land under .mygica, and nothing is created under .kodi.
		assertTrue(BuildsTest.data(".mygica/addons/plugin.video.example/addon.xml").isFile());
		assertFalse(BuildsTest.data(".kodi").exists());
	}
}
