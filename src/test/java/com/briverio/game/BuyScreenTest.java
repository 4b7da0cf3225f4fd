/*
 * Robolectric tests of BuyScreen. One test checks that it shows its layout, later opens the Market
 * search for the game's package, and then finishes. The other checks that the Back key finishes it
 * at once. Before each test, ActivityUtils is initialised with a plain activity, as the comment in
 * the set-up method explains.
 */
package com.briverio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuyScreenTest {

	@Before
	public void initActivityUtils() {
		// StartupActivity does this before the licence gate can open BuyScreen.
		ActivityUtils.init(Robolectric.buildActivity(Activity.class).create().get());
	}

	@Test
	public void showsLayoutThenOpensMarketAfterFiveSeconds() throws Exception {
		ActivityController<BuyScreen> controller = Robolectric.buildActivity(BuyScreen.class).setup();
		BuyScreen screen = controller.get();
		ViewGroup content = screen.findViewById(android.R.id.content);
		assertTrue(content.getChildCount() > 0);
		// Right after setup nothing has been started yet, so the Market intent must come from the
		// delayed step.
		assertEquals(null, Shadows.shadowOf(screen).peekNextStartedActivity());

		// Polls every 100 ms for up to 10 seconds, twice the five seconds the test name gives, so
		// a slow run still passes.
		long deadline = System.currentTimeMillis() + 10000;
		Intent market = null;
		while (market == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			market = Shadows.shadowOf(screen).peekNextStartedActivity();
		}
		assertNotNull(market);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.vellafen.riseofglory", market.getDataString());
		// Gives the screen a short moment after starting the Market intent to call finish.
		Thread.sleep(200);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backFinishes() {
		BuyScreen screen = Robolectric.buildActivity(BuyScreen.class).setup().get();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}
}
