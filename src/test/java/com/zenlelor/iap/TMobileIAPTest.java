/*
 * Checks T-Mobile billing against a portal from IAPTestSupport. Each test gets a fresh portal and
 * an activity prepared as an earlier install, and the portal is stopped after the test. Starting
 * the library opens a subscription check screen, which finishes by itself while the portal
 * answers. Pricing, purchases, a refund and a restore then all go through the portal and show up
 * in the game's purchase and price lists.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlelor.host.TMobilePortal;
import com.zenlelor.nusdk.NuTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TMobileIAPTest {

	private final IAPTestSupport game = new IAPTestSupport();
	private TMobilePortal portal;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		portal = IAPTestSupport.tMobilePortal();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPTestSupport.earlierTMobileInstall(activity);
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** The device opens the subscription check screen that was started. */
	static VerifyScreenActivity openVerifyScreen(Activity from) throws Exception {
		// Waits for the next started activity, checks it is the verify screen, then builds that
		// screen from the same intent so its own code runs as on a device;
		// TMobileSubscriptionCheckTest uses this too.
		NuTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(VerifyScreenActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VerifyScreenActivity.class, intent).setup().get();
	}

	@Test
	public void pricingPurchasesAndRestoreGoThroughThePortal() throws Exception {
		game.startLibrary(activity);
		VerifyScreenActivity check = openVerifyScreen(activity);
		// With the portal answering, the check finishes at once and the game may start.
		assertTrue(check.isFinishing());
		assertTrue(IAPManager.TMobileStartGameUpdate());
		assertEquals(List.of("tmo.mrc 3", "tmo.full 3", "tmo.pack1 3"), game.purchases);

		IAPManager.GetPricingInfo();
		assertArrayEquals(new String[] { "4.99", "9.99", "0.99" }, game.prices);

		game.purchases.clear();
		IAPManager.RequestProduct("tmo.pack1");
		// Only tmo.full is marked paid before its request, so the two requests end with different
		// codes, 1 for tmo.pack1 and 2 for tmo.full.
		portal.markPaidForTest("tmo.full");
		IAPManager.RequestProduct("tmo.full");
		assertEquals(List.of("tmo.pack1 1", "tmo.full 2"), game.purchases);
		assertTrue(portal.owns("tmo.full"));
		// The owned product is also kept as 1 in FMK_PREFS under its id.
		assertEquals(1, activity.getSharedPreferences("FMK_PREFS", 0).getInt("tmo.full", 0));

		portal.markPaidForTest("tmo.pack1");
		IAPManager.RequestProduct("tmo.pack1");
		// After the refund, the restore reports tmo.pack1 with code 3 as at startup, while
		// tmo.full keeps code 2.
		portal.refund("tmo.pack1");
		game.purchases.clear();
		IAPManager.RestorePurchases();
		assertEquals(List.of("tmo.mrc 3", "tmo.full 2", "tmo.pack1 3"), game.purchases);
	}
}
