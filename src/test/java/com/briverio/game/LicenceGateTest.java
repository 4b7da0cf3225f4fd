/*
 * Runs a launcher start into the licence check with DRMLicensing.ENABLE_DRM on and a licence
 * server that refuses. While the check runs, its progress bar must be visible and its text must
 * read "Checking the licence…". After the refusal the check must be finishing and BuyScreen must
 * be the next screen. Each test gets a new Device in setUp, and tearDown stops it.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence gate of a build with DRM on: the licence server (a stand-in) always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		// The flag is static and is set before the Device is built, so the start already sees DRM
		// turned on.
		DRMLicensing.ENABLE_DRM = true;
		device = new Device();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/** From the launcher to the licence check. */
	private DRMLicensing licenceCheck() throws Exception {
		Activity startup = device.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.vellafen.riseofglory", StartupActivity.class.getName()));
		// The screen that StartupActivity starts next is returned as the licence check.
		return device.openNext(startup);
	}

	@Test
	public void theCheckShowsWhileItRunsAndARefusalOpensTheBuyScreen() throws Exception {
		DRMLicensing check = licenceCheck();
		View progress = check.findViewById(ActivityUtils.getIdentifier("progress_bar", "id"));
		TextView text = check.findViewById(ActivityUtils.getIdentifier("drm_menu_text", "id"));
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("Checking the licence…", text.getText().toString());

		// Moving to the next screen lets the refused check go on to BuyScreen. The check must then
		// be finishing, not left behind that screen.
		assertTrue(device.openNext(check) instanceof BuyScreen);
		assertTrue(check.isFinishing());
	}
}
